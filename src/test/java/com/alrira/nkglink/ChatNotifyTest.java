/*
 * Checks that a chat's own settings in Talk's menu decide its next notification. The first message
 * gets a sound other than the chime. After the chime is picked through menu item 2 and
 * SelectNotifySound, the next notification's channel plays it. After menu item 1 turns
 * notifications off, a message from the friend gets none, while a message from another user still
 * does.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 5: a chat's own notification switch and sound, from the Talk menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotifyTest extends JobTest {

    @Test
    public void theNextNotificationFollowsTheChatsSwitchAndSound() throws Exception {
        loginMe();
        // Registers the chime file as a notification sound, so SelectNotifySound has it to offer.
        MediaStoreStandIn.install().addNotificationSound(chime(), "Chime");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer friend = new Peer(newUserId("friend"), "Friend"); Peer other = new Peer(newUserId("other"), "Other")) {
            befriend(friend);
            friend.sendText(me, "one", "20240101100000");
            Notification first = notified(notifications, "one");
            // The sound is checked on the notification's channel, which holds the sound on Android
            // 8 and later.
            assertNotEquals(Uri.fromFile(new File(chime())), notifications.getNotificationChannel(first.getChannelId()).getSound());

            Talk talk = openTalk(friend);
            menu(talk, 2);
            // Talk's menu item 2 must have started SelectNotifySound, which is opened with that
            // same intent.
            SelectNotifySound select = start(SelectNotifySound.class, nextActivity(talk));
            ListView list = select.findViewById(R.id.activity_select_notify_sound_listView);
            list.performItemClick(null, 0, 0);
            select.findViewById(R.id.activity_select_notify_sound_button).performClick();
            close(select);
            close(talk);
            friend.sendText(me, "two", "20240101100100");
            Notification second = notified(notifications, "two");
            assertEquals(Uri.fromFile(new File(chime())), notifications.getNotificationChannel(second.getChannelId()).getSound());

            talk = openTalk(friend);
            menu(talk, 1);  // notification off
            close(talk);
            chat(friend, "three", "20240101100200");
            // The other user's message comes after "three", so once its notification shows,
            // "three" has already been handled and the count below is not read too early.
            other.sendText(me, "hey", "20240101100300");
            notified(notifications, "hey");
            assertEquals(1, PreferenceForLink.getTotalNotifyCount(app));  // none for "three"
        }
    }

    /** Waits for the notification of the message; the service handles the messages in their order. */
    private static Notification notified(NotificationManager notifications, String text) {
        // Only the first notification in the list is read, and the wait lasts until its text is
        // the message.
        await("the notification of " + text, () -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && text.equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static String chime() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "chime.ogg").getPath();
    }

    private Talk openTalk(Peer friend) {
        return start(Talk.class, new Intent().putExtra("ID", friend.id).putExtra("NAME", friend.name).putExtra("IS_GROUP", "0"));
    }

    private static void menu(Talk talk, int item) {
        GridView menu = talk.findViewById(R.id.talk_menu_gridview);
        // Taps the menu cell at that position, passing the position as the item id as well.
        menu.performItemClick(null, item, item);
    }
}
