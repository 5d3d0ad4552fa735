/*
 * Checks against the test ChatServer that SocketService gets its link back. One test has the
 * server drop the user, then waits for the main screen's network icon to hide and to show again.
 * The other picks the second server location in setup and waits for the socket's port to move from
 * 443 to 8000. Each test ends with a peer's text arriving in the local talk table, which shows
 * that the new link carries traffic. serverPort reads the service's private socket by reflection
 * to tell the two addresses apart.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.Socket;

import chatserver.ChatServer;

/** The service's link to the chat server: it comes back after the server drops it, and moves with the server location. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTest {

    @Test
    public void theServiceReconnectsAfterTheServerDropsTheLink() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            LinkMain main = start(LinkMain.class);
            View network = main.findViewById(R.id.main_network_imageview);
            // The drop below must hit a link that is up, so the test waits for both the service's
            // flag and the visible icon.
            await("login", () -> service.isConnect() && network.getVisibility() == View.VISIBLE);

            ChatServer.drop(me);
            // The service notices a silent link by its receive watchdog, 20 s after the last byte.
            await("the lost link on the main screen", 60, () -> network.getVisibility() == View.GONE);
            // This wait has no 60-second limit: only noticing the loss needs the long watchdog
            // time, and the reconnect follows it.
            await("the link back", () -> service.isConnect() && network.getVisibility() == View.VISIBLE);
            // The text is sent only after the reconnect, so it can only reach the user over the
            // new link.
            bob.sendText(me, "still there?", "20260101120000");
            await("a text over the new link", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260101120000", "Bob"));
        }
    }

    @Test
    public void switchingTheServerLocationReconnectsToTheOtherAddress() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            LinkMain main = start(LinkMain.class);
            // Port 443 before the switch makes the later 8000 a real change of address and not the
            // same socket.
            await("login", () -> service.isConnect() && serverPort(service) == 443);

            main.findViewById(R.id.main_setup_imageView).performClick();
            ((ListView) main.findViewById(R.id.main_setup_listView)).performItemClick(null, 7, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals("CHINA", PreferenceForLink.getServerLocation(app));
            await("the link to the other address", () -> service.isConnect() && serverPort(service) == 8000);
            bob.sendText(me, "over there?", "20260101120000");
            await("a text over the new link", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260101120000", "Bob"));
        }
    }

    /** The port of the server that the service's socket is connected to, 0 without one. */
    static int serverPort(SocketService service) {
        try {
            // clientSocket is private to SocketService, so it is read by reflection. A renamed
            // field makes getDeclaredField throw, and the wrapping RuntimeException fails the
            // test.
            Field field = SocketService.class.getDeclaredField("clientSocket");
            field.setAccessible(true);
            Socket socket = (Socket) field.get(service);
            // Before the first connect the field is null, which is reported as port 0.
            return socket == null ? 0 : socket.getPort();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
