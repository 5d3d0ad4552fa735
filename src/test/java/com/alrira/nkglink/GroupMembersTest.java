/*
 * Drives the group member screen through a live group whose peers read the packets the app sends.
 * The assertions read each packet's fixed fields, as peerCommand lays them out: a 60-character
 * group id from offset 1, a one-character command at 61, a 40-character target at 62 and 100
 * characters of data at 102. One test makes the app's user the admin, who removes a member,
 * invites a friend and hands the role on. The other has a peer create the group and the app's user
 * leave it. Each step waits on the adapters or the database before it checks anything.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ViewGroupMember: members with portraits; the admin removes one, hands the role on, invites more; a member leaves. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupTest {

    @Test
    public void theAdminRemovesAMemberHandsTheRoleOnAndInvitesMore() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob"); Peer cat = new Peer(newUserId("cat"), "Cat");
             Peer dan = new Peer(newUserId("dan"), "Dan")) {
            loginWithFriends("Amy", bob, cat, dan);
            String groupId = me + "20260101120000";
            // The member string is flat id;name;flag triples separated by semicolons: the creator
            // has flag 1, Bob and Cat have 0.
            service.sendLeadingCode_a("2", groupId, "Trail", me, "20260101120000",
                    me + ";Amy;1;" + bob.id + ";Bob;0;" + cat.id + ";Cat;0");
            bob.await("a");
            // Bob sends command 3 with himself as the target, and the screen is opened only after
            // a b packet has reached him.
            peerCommand(bob, groupId, "3", bob.id, "");
            bob.await("b");
            TalkGroup talk = openGroup(groupId);
            talk.findViewById(R.id.talkGroup_friend_name_textView).performClick();
            ViewGroupMember view = open(talk, ViewGroupMember.class);
            ListView members = view.findViewById(R.id.view_group_member_listView);
            // The list holds the members other than the app's user: Bob and Cat here, Bob alone
            // after the removal, and Bob and Dan after the invitation.
            await("two members", () -> members.getAdapter().getCount() == 2);
            View row = members.getAdapter().getView(0, null, members);
            assertNotNull(((ImageView) row.findViewById(R.id.adapter_all_group_member_photo_imageview)).getDrawable());

            // Menu item 0 removes the member, and -1 is Android's positive-button value for the
            // confirmation dialog that follows.
            longClickRow(members, m -> cat.id.equalsIgnoreCase((String) m.get("EMAIL")));
            choose(0);
            choose(-1);
            byte[] b = bob.await("b");
            // Bob sees the removal as command 4 with Cat as the target.
            assertEquals("4" + cat.id, Peer.field(b, 61, 1) + Peer.field(b, 62, 40));
            await("the member removed", () -> members.getAdapter().getCount() == 1);

            // Entry 0 of the talk screen's menu grid opens the friend picker used for the
            // invitation.
            talk.findViewById(R.id.talkGroup_menu_imageButton).performClick();
            ((android.widget.GridView) talk.findViewById(R.id.talkGroup_menu_gridview)).performItemClick(null, 0, 0);
            GroupSelectFriend select = open(talk, GroupSelectFriend.class);
            clickRow(select.findViewById(R.id.select_friend_listView), f -> dan.id.equals(f.get("ID")));
            select.findViewById(R.id.select_friend_invite_Button).performClick();
            byte[] d = bob.await("d");
            // The d packet's data field carries Dan's triple with flag 1, and Dan gets the group
            // announcement a carrying the group id.
            assertEquals(dan.id + ";Dan;1", Peer.field(d, 61, 200));
            assertEquals(groupId, Peer.field(dan.await("a"), 2, 60));
            await("the new member listed", () -> members.getAdapter().getCount() == 2);

            longClickRow(members, m -> bob.id.equalsIgnoreCase((String) m.get("EMAIL")));
            // Menu item 1 hands the role on: command 6 has the app's user as the target and Bob's
            // id as the data.
            choose(1);
            choose(-1);
            b = bob.await("b");
            assertEquals("6" + me + bob.id, Peer.field(b, 61, 1) + Peer.field(b, 62, 40) + Peer.field(b, 102, 100));
            await("the admin edit gone", () -> view.findViewById(R.id.view_group_member_edit_imageButton)
                    .getVisibility() == View.INVISIBLE);
        }
    }

    @Test
    public void aMemberLeavesAndTheGroupGoesFromHisLists() throws Exception {
        try (Peer ann = new Peer(newUserId("ann"), "Ann")) {
            loginWithFriends("Amy");
            // The group id starts with Ann's id, so Ann is the creator and the app's user is only
            // a member.
            String groupId = ann.id + "20260101120000";
            ann.sendGroup("2", groupId, "Quiz", "20260101120000", ann.id + ";Ann;1;" + me + ";Amy;1");
            await("the group", () -> NKGonLineDBUtl.dbExistFriend(app, groupId));
            TalkGroup talk = openGroup(groupId);
            talk.findViewById(R.id.talkGroup_menu_imageButton).performClick();
            ((android.widget.GridView) talk.findViewById(R.id.talkGroup_menu_gridview)).performItemClick(null, 3, 3);
            choose(-1);

            byte[] b = ann.await("b");
            // Leaving reaches Ann as command 2 with the app's user as the target.
            assertEquals("2" + me, Peer.field(b, 61, 1) + Peer.field(b, 62, 40));
            ListView groups = main.findViewById(R.id.main_friend_listView);
            // The group must be gone from both the database and the friend list, and the talk
            // screen must close itself.
            await("the group gone from his lists", () -> !NKGonLineDBUtl.dbExistFriend(app, groupId)
                    && rowOf(groups, row -> groupId.equals(row.get("ID"))) < 0);
            assertTrue(talk.isFinishing());
        }
    }
}
