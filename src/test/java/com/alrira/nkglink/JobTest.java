package com.alrira.nkglink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What the list and talk jobs share: friends made the way the app makes them, and the long-press menus. */
public abstract class JobTest extends AppTest {
    protected void loginMe() {
        login(newUserId("me"), "Me");
        await("the connection", service::isConnect);
    }

    /** The peer's text reaches the app and is stored as the last of its chat. */
    protected void chat(Peer peer, String text, String dateTime) {
        peer.sendText(me, text, dateTime);
        await("the text of " + peer.id, () -> {
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            NKGonLineDBUtl.dbQueryAllChats(app, me, rows, new ArrayList<Bitmap>());
            for (HashMap<String, String> row : rows)
                if (peer.id.equalsIgnoreCase(row.get("ID")) && text.equals(row.get("TALK")))
                    return true;
            return false;
        });
    }

    /** The peer makes a chat group with the app's user in it (a temporary one, type 1, as a 1:1 chat's
     * "add to chat" does: everyone confirmed), relayed to the app as a. */
    protected String createGroup(Peer creator, Peer... others) throws Exception {
        String group = creator.id + "20240102100000";
        StringBuilder members = new StringBuilder(creator.id + ";" + creator.name + ";1;" + me + ";Me;1;");
        for (Peer other : others)
            members.append(other.id).append(';').append(other.name).append(";1;");
        creator.sendGroup("1", group, "Group", "20240102100000", members.toString());
        await("the group", () -> NKGonLineDBUtl.dbExistFriend(app, group));
        return group;
    }

    /** The ids of the chat list, in its order, as the database gives them. */
    protected List<String> chats() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        NKGonLineDBUtl.dbQueryAllChats(app, me, rows, new ArrayList<Bitmap>());
        List<String> ids = new ArrayList<>();
        for (HashMap<String, String> row : rows)
            ids.add(row.get("ID"));
        return ids;
    }

    /** Long-presses the row and picks the menu item with the given text. */
    protected static void longPress(ListView list, int position, String item) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no menu item " + item);
    }
}
