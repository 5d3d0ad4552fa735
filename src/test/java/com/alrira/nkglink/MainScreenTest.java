/*
 * Checks that LinkMain's tabs fill from the database at start and refresh as the service brings
 * new friends, chats and infos. It also checks that the friend search filters by name, and that a
 * second LinkMain started later shows the same data. The other test walks the eight setup entries:
 * four open a screen, and four show a dialog titled by the row's text, or by the connect_setup
 * string for entry 3. The rows helper turns section headers into "", so an expected list such as
 * "", Bob, Carol also checks where the header sits.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import chatserver.ChatServer;

/** The main screen: its tabs fill from the database, at start and as the service announces changes; the setup list opens its screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    @Test
    public void theTabsRefreshOnTheServicesBroadcastsAndTheSearchFiltersFriends() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob"); Peer carol = new Peer(newUserId("carol"), "Carol")) {
            login(me, "Amy");
            LinkMain main = start(LinkMain.class);
            await("login", service::isConnect);

            service.sendLeadingCodeQ(bob.id, me);
            service.sendLeadingCodeQ(carol.id, me);
            // Three rows means one section header plus the two new friends.
            await("both friends in the friends tab", () -> rows(main, R.id.main_friend_listView, "ID").size() == 3);
            main.findViewById(R.id.main_friend_imageView).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.main_friend_layout).getVisibility());
            ((EditText) main.findViewById(R.id.main_friend_edit)).setText("caro");
            main.findViewById(R.id.main_friend_seek_imageButton).performClick();
            // "caro" matches only Carol, and the header still comes first.
            assertEquals(List.of("", carol.id), rows(main, R.id.main_friend_listView, "ID"));

            // A text from Bob must add his chat to the chats tab without a restart.
            bob.sendText(me, "hi amy", "20260101120000");
            await("the chat in the chats tab", () -> rows(main, R.id.main_chat_listView, "ID").contains(bob.id));
            ChatServer.postInfo("News", "today's news", me);
            await("the info in the info tab", () -> rows(main, R.id.main_info_listView, "NAME").contains("News"));
            assertEquals(View.VISIBLE, main.findViewById(R.id.main_info_menu_layout).getVisibility());
            ChatServer.stopInfo(me, "News");
            // The stop from the server shows up as TO_RECEIVE 0 on the info row.
            await("the stopped info in the info tab", () -> rows(main, R.id.main_info_listView, "TO_RECEIVE").contains("0"));

            // A fresh LinkMain must load the chat, the stopped info and both friends from the
            // database alone.
            LinkMain again = start(LinkMain.class);
            assertTrue(rows(again, R.id.main_chat_listView, "ID").contains(bob.id));
            assertEquals(List.of("0"), rows(again, R.id.main_info_listView, "TO_RECEIVE"));
            again.findViewById(R.id.main_friend_imageView).performClick();
            assertEquals(List.of("", bob.id, carol.id), rows(again, R.id.main_friend_listView, "ID"));
        }
    }

    @Test
    public void theSetupListShowsItsEightEntriesAndOpensEach() {
        login(newUserId("amy"), "Amy");
        LinkMain main = start(LinkMain.class);
        main.findViewById(R.id.main_setup_imageView).performClick();
        ListView setup = main.findViewById(R.id.main_setup_listView);
        assertEquals(8, setup.getAdapter().getCount());
        // Entry 3 shows the mode in use, expected here as element 1 of connect_setup_array.
        assertEquals(main.getResources().getStringArray(R.array.connect_setup_array)[1], text(setup, 3));  // the mode in use

        Class<?>[] screens = {SetupInfo.class, TalkSetup.class, NotifySetup.class, null, ManualUpdate.class, null, null, null};
        for (int i = 0; i < 8; i++) {
            // A null entry in screens means that index shows a dialog instead of starting an
            // activity; each dialog is dismissed so the next index's dialog is the latest one.
            setup.performItemClick(null, i, 0);
            if (screens[i] != null) {
                Intent opened = nextActivity(main);
                assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            } else {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(dialog.isShowing());
                // Entry 3's dialog is titled with the connect_setup string, while the other
                // dialogs reuse their row's text.
                assertEquals(i == 3 ? main.getString(R.string.connect_setup) : text(setup, i), shadowOf(dialog).getTitle().toString());
                dialog.dismiss();
            }
        }
    }

    private static String text(ListView list, int position) {
        // The row view is built fresh from the adapter, so it works even for rows not laid out on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.adapter_main_setup_textView)).getText().toString();
    }

    /** A field of each of a tab's rows, "" for a section header. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(LinkMain main, int listId, String field) {
        ListAdapter adapter = ((ListView) main.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast expects every adapter item to be a HashMap of strings; LAYOUT_TYPE 0 marks
            // a section header.
            HashMap<String, String> row = (HashMap<String, String>) adapter.getItem(i);
            rows.add("0".equals(row.get("LAYOUT_TYPE")) ? "" : row.get(field));
        }
        return rows;
    }
}
