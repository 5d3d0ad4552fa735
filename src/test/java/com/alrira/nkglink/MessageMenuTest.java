/*
 * Drives the long-press menu of one message in three screens under Robolectric, with Peer
 * connections acting as the other users on the chat server. Each test logs the app's user in,
 * seeds chats or a group, opens the screen with an intent, waits until the rows show in its
 * ListView and then picks a menu item by its label. Share either yields a chooser intent for a
 * text or opens ReceiveShare, where forward picks the target chat and confirms. received then
 * takes the peer's incoming ZD packets until one comes from the expected author, so the forwarded
 * content can be checked field by field.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;

/** Job 4: one message's menu in Talk, TalkGroup and ViewOracleMessage. */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest extends JobTest {

    @Test
    public void talkSharesATextAndForwardsASoundToAnotherChat() throws Exception {
        loginMe();
        try (Peer friend = new Peer(newUserId("friend"), "Friend"); Peer other = new Peer(newUserId("other"), "Other")) {
            befriend(friend);
            befriend(other);
            // The other peer gets a chat of its own here, so that forward can later find it in
            // ReceiveShare's chat list.
            chat(other, "hi", "20240101090000");
            chat(friend, "hello", "20240101100000");
            friend.sendMessage(me, "SOUND", "", "voice-1.3gp", "20240101100100");
            Talk talk = start(Talk.class, new Intent().putExtra("ID", friend.id).putExtra("NAME", friend.name).putExtra("IS_GROUP", "0"));
            ListView messages = talk.findViewById(R.id.talk_listView);
            // Polled because messages reach the list only after the app's service receives them
            // from the server.
            await("the sound", () -> rowOf(messages, "CONTENT_STRING", "voice-1.3gp") >= 0);

            // A text shared this way goes to the system chooser, which wraps the real send intent
            // in EXTRA_INTENT; its EXTRA_TEXT must be the message.
            longPress(messages, rowOf(messages, "CONTENT_STRING", "hello"), talk.getString(R.string.share));
            Intent chooser = shadowOf(talk).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            // For the sound, Share starts an activity whose intent forward hands on to
            // ReceiveShare.
            longPress(messages, rowOf(messages, "CONTENT_STRING", "voice-1.3gp"), talk.getString(R.string.share));
            forward(nextActivity(talk), other);
            byte[] zd = received(other, me);
            // The field at offset 207 must start with S, and the body from offset 287 to the end
            // must be the file name unchanged.
            assertTrue(Peer.field(zd, 207, 10).startsWith("S"));
            assertEquals("voice-1.3gp", Peer.field(zd, 287, zd.length - 287));
        }
    }

    @Test
    public void talkGroupDeletesAMemberMessage() throws Exception {
        loginMe();
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            String group = createGroup(friend);
            friend.sendToGroup("1", group, "TEXT", "to all", "20240102100100");
            friend.sendToGroup("1", group, "TEXT", "kept", "20240102100200");
            TalkGroup talk = start(TalkGroup.class, new Intent().putExtra("ID", group).putExtra("NAME", "Group").putExtra("IS_GROUP", "1"));
            ListView messages = talk.findViewById(R.id.talkGroup_listView);
            // Both rows must be present before the delete, or the -1 check after it would pass
            // even if nothing had been deleted.
            await("the texts", () -> rowOf(messages, "CONTENT_STRING", "kept") >= 0 && rowOf(messages, "CONTENT_STRING", "to all") >= 0);

            longPress(messages, rowOf(messages, "CONTENT_STRING", "to all"), talk.getString(R.string.delete));
            // Delete removes only the pressed row; the other text stays listed.
            assertEquals(-1, rowOf(messages, "CONTENT_STRING", "to all"));
            assertTrue(rowOf(messages, "CONTENT_STRING", "kept") >= 0);
        }
    }

    @Test
    public void infoMessageIsForwardedToAChatAndDeleted() throws Exception {
        loginMe();
        // The channel name takes characters 3 to 10 of the user's id, so it follows the logged-in
        // user.
        String channel = "news-" + me.substring(3, 11);
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            befriend(friend);
            chat(friend, "hi", "20240101090000");
            ChatServer.postInfo(channel, "holiday tomorrow", me);
            // Waiting for the ORACLE row in the app's database ensures the info is stored before
            // LinkMain builds its info list from it.
            await("the info", () -> NKGonLineDBUtl.dbExistInfo(app, "ORACLE", channel));
            LinkMain main = start(LinkMain.class);
            main.findViewById(R.id.main_info_imageView).performClick();
            ListView infos = main.findViewById(R.id.main_info_listView);
            assertTrue(rowOf(infos, "NAME", channel) >= 0);
            infos.performItemClick(null, rowOf(infos, "NAME", channel), 0);
            // The intent that LinkMain started is replayed to build ViewOracleMessage.
            ViewOracleMessage view = start(ViewOracleMessage.class, nextActivity(main));
            ListView messages = view.findViewById(R.id.activity_view_oracle_listView);
            int message = rowOf(messages, "CONTENT_STRING", "holiday tomorrow");

            longPress(messages, message, view.getString(R.string.share));
            forward(nextActivity(view), friend);
            // Forwarded info arrives with ORACLE as its author, the channel in the field at offset
            // 142, and a body that ends with the info text.
            byte[] zd = received(friend, "ORACLE");
            assertEquals(channel, Peer.field(zd, 142, 30));
            assertTrue(Peer.field(zd, 287, zd.length - 287).endsWith("holiday tomorrow"));

            // The delete uses the position found before the share.
            longPress(messages, message, view.getString(R.string.delete));
            assertEquals(-1, rowOf(messages, "CONTENT_STRING", "holiday tomorrow"));
        }
    }

    /** The next message that the peer gets from the author. */
    static byte[] received(Peer peer, String author) {
        byte[] zd;
        // Loops because the peer may have other ZD packets queued; each one from another author is
        // taken by await and dropped, so a later call cannot see it, and each await fails after 30
        // seconds without a packet.
        do
            zd = peer.await("ZD");
        while (!Peer.field(zd, 102, 40).equalsIgnoreCase(author));
        return zd;
    }

    /** ReceiveShare, opened by the menu, sends to the chat picked in its chat list. */
    private void forward(Intent share, Peer to) {
        ReceiveShare receiveShare = start(ReceiveShare.class, share);
        ListView chats = receiveShare.findViewById(R.id.activity_share_chat_listView);
        int row = rowOf(chats, to.id);
        // Calls the list's listener with a view built by the adapter, as a tap on that row would,
        // with the row as both position and id.
        chats.getOnItemClickListener().onItemClick(chats, chats.getAdapter().getView(row, null, chats), row, row);
        receiveShare.findViewById(R.id.activity_share_confirm_button).performClick();
        // Confirm sends and finishes the activity, so waiting for isFinishing lets received look
        // for the packet only after the send.
        await("the share sent", receiveShare::isFinishing);
    }
}
