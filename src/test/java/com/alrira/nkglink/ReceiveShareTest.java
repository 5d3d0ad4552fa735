/*
 * Robolectric tests of ReceiveShare for ACTION_SEND intents. chatWithPeer logs in and has a peer
 * write once, so he appears in the share screen's chat list. shareTo picks him, confirms and
 * returns the talk intent started. Shared text must reach the peer as a ZD message from the user.
 * A shared image must arrive as a "P" message, and its ZZ1 query must get a ZZ2 reply with a
 * positive size.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

/** Receiving a share (the SEND filters): the user picks a chat, the share is sent as a message and the talk opens. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveShareTest extends AppTest {

    /** Logs in with a peer who has written once, so the peer is in the share screen's chat list. */
    private Peer chatWithPeer(String me) throws Exception {
        // The peer is returned open; each caller closes it with try-with-resources.
        Peer bob = new Peer(newUserId("bob"), "Bob");
        login(me, "Sue");
        await("login", service::isConnect);
        bob.sendText(me, "hi", "20260102080000");
        bob.await("ZD");  // the server's echo of it
        // Waits until the local database holds the talk row that the share screen's chat list is
        // built from.
        await("bob's text", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260102080000", "Bob"));
        return bob;
    }

    /** Picks the peer in the chat tab and confirms, as the user does; returns the talk it opens. */
    private Intent shareTo(Intent share, Peer to) {
        ReceiveShare screen = start(ReceiveShare.class, share);
        ListView chats = screen.findViewById(R.id.activity_share_chat_listView);
        // Ids are compared ignoring case, and every matching row is clicked.
        for (int i = 0; i < chats.getAdapter().getCount(); i++)
            if (to.id.equalsIgnoreCase((String) ((Map<?, ?>) chats.getAdapter().getItem(i)).get("ID")))
                shadowOf(chats).performItemClick(i);
        screen.findViewById(R.id.activity_share_confirm_button).performClick();
        Intent[] talk = new Intent[1];
        // nextActivity is polled until it gives a started intent; the array carries it out of the
        // lambda.
        await("the talk opened", () -> (talk[0] = nextActivity(screen)) != null);
        return talk[0];
    }

    @Test
    public void sharedTextIsSentToThePickedChatAndItsTalkOpens() throws Exception {
        String me = newUserId("sue");
        try (Peer bob = chatWithPeer(me)) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://example.com/article");
            Intent talk = shareTo(share, bob);

            assertEquals(Talk.class.getName(), talk.getComponent().getClassName());
            // Ids are compared in lower case, since the chat list may differ in case from the
            // peer's id.
            assertEquals(bob.id.toLowerCase(), talk.getStringExtra("ID").toLowerCase());
            byte[] zd = bob.await("ZD");
            // The sender's id is at 102, 40 wide, and the shared text at 287, up to 4000 wide.
            assertEquals(me, Peer.field(zd, 102, 40));
            assertEquals("https://example.com/article", Peer.field(zd, 287, 4000));
        }
    }

    @Test
    public void aSharedImageIsUploadedAndSentAsAPhoto() throws Exception {
        String me = newUserId("sue");
        try (Peer bob = chatWithPeer(me)) {
            File image = File.createTempFile("shared", ".png");
            image.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Writes a blank 40×30 PNG as the shared file.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            Intent talk = shareTo(share, bob);

            assertEquals(Talk.class.getName(), talk.getComponent().getClassName());
            byte[] zd = bob.await("ZD");
            assertEquals(me, Peer.field(zd, 102, 40));
            assertEquals("P", Peer.field(zd, 207, 10));
            // The ZZ1 query is 203 space-filled bytes: "ZZ1" at 0, and the photo name from ZD at
            // 103, 100 wide.
            byte[] zz1 = new byte[203];
            Arrays.fill(zz1, (byte) ' ');
            Peer.put(zz1, 0, 3, "ZZ1");
            Peer.put(zz1, 103, 100, Peer.field(zd, 287, 4000));
            bob.send(zz1);
            // ZZ2's field at 103, 10 wide, parsed as a long, must be positive, showing the upload
            // has content.
            assertTrue("the uploaded photo's size", Long.parseLong(Peer.field(bob.await("ZZ2"), 103, 10)) > 0);
        }
    }
}
