/*
 * Checks notifications for a chat that is not on screen: texts from a Peer reach the app's
 * service, which posts notification 1 and broadcasts a launcher badge count. The test then turns
 * personal notifications off in NotifySetup and shows that a later text changes neither. Finally
 * it opens the chat from the notification's content intent, which clears the notification and
 * sends a read confirmation to the server.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A text for a chat that is not open raises a notification, per NotifySetup, with the badge count. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppTest {

    @Test
    public void textsForAClosedChatAreNotifiedAndTheNotificationOpensTheChat() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            start(LinkMain.class);
            await("login", service::isConnect);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            bob.sendText(me, "first", "20260101120000");
            // Polled because the notification is posted after the service gets the text; each text
            // reuses id 1, as the later checks read the same id.
            await("the first notification", () -> shadowOf(manager).getNotification(1) != null);
            Notification shown = shadowOf(manager).getNotification(1);
            assertEquals("Bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("first", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(1, badge());

            bob.sendText(me, "second", "20260101120001");
            await("the second notification", () -> text(manager).equals("second"));
            // number counts the texts folded into the one notification: 2 after the second text.
            assertEquals(2, shadowOf(manager).getNotification(1).number);
            assertEquals(2, badge());

            NotifySetup setup = start(NotifySetup.class);
            ((CheckBoxPreference) setup.findPreference("message_personal_notify")).setChecked(false);
            bob.sendText(me, "third", "20260101120002");
            bob.send(TalkTest.typing(me, bob));  // handled after the third text, notified or not
            // Waiting for FRIEND_STATUS avoids a false pass: without it the unchanged text and
            // badge could just mean the third text had not yet arrived.
            await("the third text handled", () -> FriendsTest.broadcast("FRIEND_STATUS", bob.id));
            assertEquals("second", text(manager));
            assertEquals(2, badge());

            Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
            Talk talk = start(Talk.class, open);
            // Opening Talk from the notification cancels notification 1.
            assertNull(shadowOf(manager).getNotification(1));
            await("the chat", () -> TalkTest.position((ListView) talk.findViewById(R.id.talk_listView), "third") >= 0);
            // Opening it reads the texts: each is kept as read until the server confirms it (ZI).
            assertEquals(me, Peer.field(bob.await("ZH"), 2, 40));
            await("the reads confirmed", () -> TalkTest.count("ALREADY_READ") == 0);
        }
    }

    private static String text(NotificationManager manager) {
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The count that the last badge update asked the launcher to show. */
    private int badge() {
        // -1 means no badge broadcast was sent; each later match overwrites the count, so the
        // newest broadcast wins.
        int count = -1;
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                count = intent.getIntExtra("badge_count", -1);
        return count;
    }
}
