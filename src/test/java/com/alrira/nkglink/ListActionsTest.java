/*
 * Exercises the long-press menus of LinkMain's chat and friend lists and checks the database after
 * each step. Chats are listed newest first; pinning moves a chat to the top and unpinning puts it
 * back by time. Deleting a chat removes its talk row. Deleting a friend keeps the friend row with
 * IS_GROUP 8 and drops the chat. The second test deletes a public chat the app's user created, and
 * the other member must receive a leave command.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

/** Job 1: the long-press menus of LinkMain's chat and friend lists. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest extends JobTest {

    @Test
    public void pinsUnpinsAndDeletesChatsAndFriends() throws Exception {
        loginMe();
        try (Peer older = new Peer(newUserId("older"), "Older"); Peer newer = new Peer(newUserId("newer"), "Newer")) {
            befriend(older);
            befriend(newer);
            // The older text has the earlier timestamp, so the expected order before pinning is
            // newer, then older.
            chat(older, "first", "20240101100000");
            chat(newer, "second", "20240101110000");
            LinkMain main = start(LinkMain.class);
            ListView chats = main.findViewById(R.id.main_chat_listView);
            assertEquals(Arrays.asList(newer.id, older.id), chats());

            // Pinning moves the older chat to the top in both the database order and the list.
            longPress(chats, rowOf(chats, older.id), main.getString(R.string.sticky_enable));
            assertEquals(Arrays.asList(older.id, newer.id), chats());
            assertEquals(0, rowOf(chats, older.id));
            longPress(chats, rowOf(chats, older.id), main.getString(R.string.sticky_disable));
            assertEquals(1, rowOf(chats, older.id));

            longPress(chats, rowOf(chats, newer.id), main.getString(R.string.delete_chat));
            assertEquals(Arrays.asList(older.id), chats());
            assertEquals(-1, rowOf(chats, newer.id));
            // Deleting the chat also removes the talk row that held the newer peer's last text.
            assertFalse(NKGonLineDBUtl.dbExistTalk(app, newer.id, newer.id, "20240101110000", newer.name));

            main.findViewById(R.id.main_friend_imageView).performClick();
            ListView friends = main.findViewById(R.id.main_friend_listView);
            // In the friend list, newer sits above older until older is pinned.
            assertTrue(rowOf(friends, newer.id) < rowOf(friends, older.id));
            longPress(friends, rowOf(friends, older.id), main.getString(R.string.sticky_enable));
            assertTrue(rowOf(friends, older.id) < rowOf(friends, newer.id));
            longPress(friends, rowOf(friends, older.id), main.getString(R.string.delete));
            assertEquals(-1, rowOf(friends, older.id));
            HashMap<String, String> friend = new HashMap<>();
            assertTrue(NKGonLineDBUtl.dbQueryFriend(app, older.id, friend));
            // The deleted friend stays in the database with IS_GROUP 8, and the chat list no
            // longer shows him.
            assertEquals("8", friend.get("IS_GROUP"));
            assertFalse(chats().contains(older.id));
        }
    }

    @Test
    public void deletingAPublicChatThatOneAdministersLeavesItsGroup() throws Exception {
        loginMe();
        try (Peer account = new Peer(newUserId("account"), "Account")) {
            String group = me + "20240101120000";
            // The app's user creates a type 3 group with the account peer as the other party, and
            // the group id starts with the app's user id.
            service.sendLeadingCode_Zj("3", group, "Account-Me", "20240101120000", account.id);
            await("the public chat", () -> NKGonLineDBUtl.dbExistFriend(app, group));
            service.sendTalkGroup("3", group, "hello", "20240101120001");
            await("its first text", () -> chats().contains(group));
            assertEquals("3", Peer.field(account.await("b"), 61, 1));  // the app joined it
            LinkMain main = start(LinkMain.class);
            ListView chats = main.findViewById(R.id.main_chat_listView);

            longPress(chats, rowOf(chats, group), main.getString(R.string.delete_chat));
            byte[] b = account.await("b");
            // Deleting the chat sends command 2 for this group with the app's user as the target,
            // the same leave command that GroupMembersTest checks.
            assertEquals(group, Peer.field(b, 1, 60));
            assertEquals("2", Peer.field(b, 61, 1));
            assertEquals(me, Peer.field(b, 62, 40));
        }
    }
}
