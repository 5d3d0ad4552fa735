/*
 * Checks what happens when the server ends two accounts through ChatServer.terminate. First it
 * ends a friend's account while LinkMain lists that friend and a Talk with the friend is open,
 * then it ends the user's own account. The friend's row must leave the list, and Talk must show a
 * notice whose positive button finishes it. Ending the user's own account must close the service's
 * link, show a toast when LinkMain returns, and keep the link closed afterwards.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.ChatServer;

/** The server ends accounts (Zd): a friend's is gone from the app, the user's own stops the app's link for good. */
@RunWith(RobolectricTestRunner.class)
public class AccountStopTest extends JobTest {

    @Test
    public void anEndedFriendIsDroppedAndTheUsersOwnEndStopsTheLink() throws Exception {
        loginMe();
        LinkMain main = start(LinkMain.class);
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            befriend(friend);
            main.findViewById(R.id.main_friend_imageView).performClick();
            ListView friends = main.findViewById(R.id.main_friend_listView);
            await("the friend listed", () -> rowOf(friends, friend.id) >= 0);
            // Talk is opened with the friend before the termination, so that its notice can be
            // checked.
            Talk talk = start(Talk.class, new Intent().putExtra("ID", friend.id).putExtra("NAME", friend.name).putExtra("IS_GROUP", "0"));

            ChatServer.terminate(friend.id);
            await("the friend's row gone", () -> rowOf(friends, friend.id) < 0);
            await("the talk's notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && (friend.id + " invalid").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // -1 presses the notice's positive button, which must finish Talk.
            choose(-1);
            assertTrue(talk.isFinishing());
        }

        ChatServer.terminate(me);
        await("the link closed", () -> ConnectionTest.serverPort(service) == 0);
        // Bringing LinkMain back to the front is when a reconnect would happen, so the toast and
        // the loop below check for the refusal instead.
        restart(main);
        assertEquals("Account invalid", ShadowToast.getTextOfLatestToast());
        // Sixty rounds of 50 ms give about 3 s, and the main looper is idled each round so that
        // any reconnect posted to it runs before the port is read.
        for (int i = 0; i < 60; i++) {  // a resume reconnects within a second, but not now
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no new link", 0, ConnectionTest.serverPort(service));
        }
    }
}
