/*
 * Drives a group rename end to end. The admin creates a group with a peer and sends a text so the
 * group shows in the chat list. The rename then goes through the member screen and its edit
 * screen. The peer must receive a "b" frame with the new name, and both the member screen and the
 * chat list must show it.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ViewGroupMember → ModifyGroupName → _b 5: the new name shows there, in the chat list and at every member. */
@RunWith(RobolectricTestRunner.class)
public class RenameGroupTest extends GroupTest {

    @Test
    public void theAdminRenamesTheGroup() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            loginWithFriends("Amy", bob);
            String groupId = me + "20260101120000";
            // The group id is the creator's id followed by the creation date-time. The member list
            // is id;name;1 triples joined by semicolons, one per member, the creator first.
            service.sendLeadingCode_a("2", groupId, "Trail", me, "20260101120000", me + ";Amy;1;" + bob.id + ";Bob;1");
            bob.await("a");
            TalkGroup talk = openGroup(groupId);
            ((EditText) talk.findViewById(R.id.talkGroup_edit)).setText("hello");
            talk.findViewById(R.id.talkGroup_send_imageButton).performClick();
            assertEquals("hello", Peer.field(bob.await("ZD"), 287, 400));
            await("the chat listed", () -> chatNamed("Trail"));
            talk.findViewById(R.id.talkGroup_friend_name_textView).performClick();
            ViewGroupMember view = open(talk, ViewGroupMember.class);
            view.findViewById(R.id.view_group_member_edit_imageButton).performClick();
            ModifyGroupName modify = open(view, ModifyGroupName.class);
            ((EditText) modify.findViewById(R.id.modify_groupname_name_editText)).setText(" Summit ");
            modify.findViewById(R.id.modify_groupname_save_Button).performClick();

            byte[] b = bob.await("b");
            // The one-character field at 61 holds "5", the 40-character field at 62 the sender's
            // id, and the 100-character field at 102 the name. Joined, they must read "5" + me +
            // "Summit".
            assertEquals("5" + me + "Summit", Peer.field(b, 61, 1) + Peer.field(b, 62, 40) + Peer.field(b, 102, 100));
            // Robolectric does not pass the finished edit screen's result back by itself, so it is
            // handed to the member screen before its name is read.
            shadowOf(view).receiveResult(modify.getIntent(), shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
            assertEquals("Summit", ((TextView) view.findViewById(R.id.view_group_member_group_name_textView)).getText().toString());
            await("the new name in the chat list", () -> chatNamed("Summit"));
        }
    }

    private boolean chatNamed(String name) {
        return rowOf(main.findViewById(R.id.main_chat_listView), row -> name.equals(row.get("NAME"))) >= 0;
    }
}
