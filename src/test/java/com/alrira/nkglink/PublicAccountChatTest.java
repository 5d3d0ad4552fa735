/*
 * Robolectric tests of SeekLinkUser on top of GroupTest's setup. Searching for a public account
 * and tapping its row makes the app send Zj and b to the account's peer. The search then closes,
 * TalkGroup opens with kind 3, and the group is stored with the account as OTHER. In the second
 * test, a group that another user adds the user to while the search is open also closes it and
 * opens TalkGroup with that group's kind and name. openSearch logs in and opens the search for
 * both.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import com.alrira.nkglink.data.NKGonLineDBUtl;

/** SeekLinkUser's "@public" result → _Zj → Zj → join → GROUP_CREATE_OK → TalkGroup. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountChatTest extends GroupTest {

    @Test
    public void aPublicAccountFoundBySearchOpensAChat() throws Exception {
        // A random 8-character tag keeps the ids of each run distinct on the shared server.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        try (Peer news = new Peer("news-" + tag + "@public.corp.example", "News")) {
            SeekLinkUser seek = openSearch(tag);
            ((EditText) seek.findViewById(R.id.activity_seek_link_user_edit)).setText("news-" + tag + "@public");
            // The search text is the account id cut after "@public", without the rest of its
            // domain.
            seek.findViewById(R.id.activity_seek_link_user_seek_imageButton).performClick();
            ListView users = seek.findViewById(R.id.activity_seek_link_user_listView);
            await("the public account found", () -> users.getAdapter().getCount() == 1);
            // Taps the button in the single result row.
            users.getAdapter().getView(0, null, users).findViewById(R.id.adapter_seek_link_user_seek_button).performClick();

            byte[] zj = news.await("Zj");
            // The group id is the 60-wide field at 3.
            String groupId = Peer.field(zj, 3, 60);
            // Kind "3" sits at 2, and the name at 63 joins the account's name and the user's name,
            // giving "News-Amy".
            assertEquals("3News-Amy", Peer.field(zj, 2, 1) + Peer.field(zj, 63, 60));
            byte[] b = news.await("b");
            // The b message must carry the group id, kind 3 and the user's id, in fields 60, 1 and
            // 40 wide.
            assertEquals(groupId + "3" + me, Peer.field(b, 1, 60) + Peer.field(b, 61, 1) + Peer.field(b, 62, 40));
            await("GROUP_CREATE_OK closes the search", seek::isFinishing);
            TalkGroup talk = open(seek, TalkGroup.class);
            assertEquals(groupId + "|3|News-Amy", talk.getIntent().getStringExtra("ID") + "|"
                    + talk.getIntent().getStringExtra("IS_GROUP") + "|" + talk.getIntent().getStringExtra("NAME"));
            HashMap<String, String> group = new HashMap<>();
            // Fills the map from the local friends table; OTHER must be the public account's id.
            NKGonLineDBUtl.dbQueryFriend(app, groupId, group);
            assertEquals(news.id, group.get("OTHER"));
        }
    }

    @Test
    public void aGroupJoinedWhileSearchingOpensWithItsKindAndName() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        try (Peer ann = new Peer(newUserId("ann"), "Ann")) {
            SeekLinkUser seek = openSearch(tag);
            // Ann adds the user to her group (_d, confirmed as for a named group); the server sends him the group (a).
            ann.sendGroup("2", ann.id + "1", "Quiz", "20260101120000", ann.id + ";Ann;1");
            // The d message is a space-filled 'd', then the group id in bytes 1–60, then the
            // member entry "id;name;1". The entry's length sets the array size.
            String added = me + ";Amy;1";
            byte[] d = new byte[61 + added.length()];
            Arrays.fill(d, (byte) ' ');
            d[0] = 'd';
            Peer.put(d, 1, 60, ann.id + "1");
            Peer.put(d, 61, added.length(), added);
            ann.send(d);
            await("GROUP_CREATE_OK closes the search", seek::isFinishing);
            TalkGroup talk = open(seek, TalkGroup.class);
            // The group's kind "2" and name "Quiz" come through as IS_GROUP and NAME.
            assertEquals("2|Quiz", talk.getIntent().getStringExtra("IS_GROUP") + "|" + talk.getIntent().getStringExtra("NAME"));
        }
    }

    /** SeekLinkUser from LinkMain's friends menu, which only the company's users have. */
    private SeekLinkUser openSearch(String tag) {
        // The id uses a company domain so the friends menu offers search. The screen is kept in
        // the inherited main field.
        loginWithFriends("amy-" + tag + "@alrira.example", "Amy");
        main = start(LinkMain.class);
        main.findViewById(R.id.main_menu_imageButton).performClick();
        // Menu choice 3 opens SeekLinkUser.
        choose(3);
        return open(main, SeekLinkUser.class);
    }
}
