/*
 * Goes from the friend list into a 1:1 talk with Bob, then adds Cat through the talk menu and
 * GroupSelectFriend. It checks the group packet that Cat and Bob both receive. It also checks that
 * the talk finishes and hands over to TalkGroup with the new group's id and IS_GROUP "1".
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A 1:1 talk's menu → GroupSelectFriend → a type-1 group → CREATE_TEMP_GROUP → TalkGroup. */
@RunWith(RobolectricTestRunner.class)
public class TempGroupChatTest extends GroupTest {

    @Test
    public void peopleAddedToATalkMakeATemporaryGroupChat() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob"); Peer cat = new Peer(newUserId("cat"), "Cat")) {
            loginWithFriends("Amy", bob, cat);
            main = start(LinkMain.class);
            main.findViewById(R.id.main_friend_imageView).performClick();
            clickRow(main.findViewById(R.id.main_friend_listView), row -> bob.id.equals(row.get("ID")));
            Talk talk = open(main, Talk.class);
            talk.findViewById(R.id.talk_menu_imageButton).performClick();
            ((GridView) talk.findViewById(R.id.talk_menu_gridview)).performItemClick(null, 0, 0);
            GroupSelectFriend select = open(talk, GroupSelectFriend.class);
            clickRow(select.findViewById(R.id.select_friend_listView), f -> cat.id.equals(f.get("ID")));
            // a search that hides the picked friend keeps the pick
            ((EditText) select.findViewById(R.id.select_friend_edit)).setText("zzz");
            select.findViewById(R.id.select_friend_invite_Button).performClick();

            byte[] a = cat.await("a");
            // Offsets follow the a packet: type at 1, group id in 60 bytes from 2, name in 60
            // bytes from 62 and the member list from 176. The name expected is the member count in
            // brackets and then the names.
            String groupId = Peer.field(a, 2, 60);
            assertEquals("1(3)Cat,Bob,Amy", Peer.field(a, 1, 1) + Peer.field(a, 62, 60));
            // Members are id;name;confirm triples, each confirmed with 1, in the order Amy, Bob,
            // Cat.
            assertEquals(me + ";Amy;1;" + bob.id + ";Bob;1;" + cat.id + ";Cat;1", Peer.field(a, 176, 400));
            // Bob must get the group packet too, so both sides of the 1:1 talk end up in the new
            // group.
            bob.await("a");
            await("CREATE_TEMP_GROUP hands the talk over", talk::isFinishing);
            TalkGroup group = open(talk, TalkGroup.class);
            assertEquals(groupId, group.getIntent().getStringExtra("ID"));
            assertEquals("1", group.getIntent().getStringExtra("IS_GROUP"));
            // The picker must be finished as well as the talk.
            assertTrue(select.isFinishing());
        }
    }
}
