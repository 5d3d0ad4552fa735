package com.alrira.nkglink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the list and talk jobs share: friends made the way the app makes them, and the long-press menus. */
public abstract class JobTest extends AppTest {
    protected String me;

    protected void loginMe() {
        me = newUserId("me");
        login(me, "Me");
        await("the connection", service::isConnect);
    }

    /** The peer becomes a friend as a phone-book entry does (Q, answered by R). */
    protected void befriend(Peer peer) {
        service.sendLeadingCodeQ(peer.id, me);
        await("the friend " + peer.id, () -> NKGonLineDBUtl.dbExistFriend(app, peer.id));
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
        byte[] a = new byte[176 + members.toString().getBytes(StandardCharsets.UTF_8).length];
        Arrays.fill(a, (byte) ' ');
        a[0] = 'a';
        Peer.put(a, 1, 1, "1");
        Peer.put(a, 2, 60, group);
        Peer.put(a, 62, 60, "Group");
        Peer.put(a, 122, 40, creator.id);
        Peer.put(a, 162, 14, "20240102100000");
        Peer.put(a, 176, a.length - 176, members.toString());
        creator.send(a);
        await("the group", () -> NKGonLineDBUtl.dbExistFriend(app, group));
        return group;
    }

    /** The peer's message to the group, built by the app's own ZE sender. */
    protected static void sendToGroup(Peer peer, String group, String type, String body, String dateTime) {
        new SocketServiceExt().sendLeadingCodeZE(peer.out, "", group, peer.id, peer.name, dateTime, "Y", type, "", "peer-" + peer.id,
                "1", "", body);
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

    /** The phone's media store: each uri answers with the rows given, in the order of the columns asked. */
    public static class Media extends ContentProvider {
        private static final Map<Uri, Object[][]> ROWS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS.getOrDefault(uri, new Object[0][]))
                cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    protected static void media(Uri uri, Object[]... rows) {
        Media.ROWS.put(uri, rows);
        Robolectric.setupContentProvider(Media.class, "media");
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

    /** The row of the list with the given ID. */
    protected static int row(ListView list, String id) {
        return row(list, id, "ID");
    }

    /** The row of the list whose value under the key is the given one. */
    protected static int row(ListView list, String value, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (value.equalsIgnoreCase(String.valueOf(((HashMap<?, ?>) list.getAdapter().getItem(i)).get(key))))
                return i;
        return -1;
    }
}
