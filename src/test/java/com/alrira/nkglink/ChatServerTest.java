/*
 * Runs a round trip through the chat server using the app's real SocketService. A text sent by the
 * service must reach a peer with the user's id and the text in their fixed places. The peer's
 * reply must be stored as a TALK row and announced through the app's my_broadcast action.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own SocketService against the stand-in chat server, pointed at it by the hosts setting. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest extends AppTest {

    @Test
    public void aTextReachesTheOtherUserAndTheReplyIsStoredAndBroadcast() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            await("login", service::isConnect);

            String sent = Utl.getDateTimeString();
            service.sendTalk(bob.id, "Bob", "hello bob", sent);
            byte[] zd = bob.await("ZD");
            // The received frame holds the sender id in the 40 bytes from offset 102, and the text
            // from offset 287, up to 4000 bytes.
            assertEquals(me, Peer.field(zd, 102, 40));
            assertEquals("hello bob", Peer.field(zd, 287, 4000));

            bob.sendText(me, "hi amy", "20260101120000");
            await("the reply as a TALK row", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260101120000", "Bob"));
            assertTrue(shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                    .anyMatch((app.getPackageName() + ".my_broadcast")::equals));
        }
    }
}
