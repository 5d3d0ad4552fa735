/*
 * Robolectric tests that drive MyFirebaseMessagingService directly, as FCM would. push builds a
 * data message with ID, NAME, IS_GROUP and MESSAGE, and pushed delivers it and returns
 * notification 1. The first test runs with only the push service started. Kinds 0, 1 and 2 must
 * give notifications that open Talk or TalkGroup with the sender's ID on a channel with sound.
 * With the three group alert preferences off, the channel must have no sound, vibration or lights.
 * The second test checks that a new token is saved, broadcast and used in the server login.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alrira.nkglink.fcm.MyFirebaseMessagingService;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import chatserver.ChatServer;

/** Push messages: the host (FCM) hands MyFirebaseMessagingService a data message or a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTest {

    /**
     * Builds the RemoteMessage from the data map alone, with no notification payload.
     */
    private static RemoteMessage push(String id, String name, String isGroup, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("ID", id);
        data.put("NAME", name);
        data.put("IS_GROUP", isGroup);
        data.put("MESSAGE", message);
        return new RemoteMessage(data);
    }

    @Test
    public void whileOfflineAPushRaisesANotificationThatOpensTheTalkForItsKind() {
        // app is taken from the runtime here, as no login runs before the service starts.
        app = RuntimeEnvironment.getApplication();
        newProcess();  // the app is not running: only the push service is started
        PreferenceForLink.saveIdName(app, newUserId("pat"), "Pat");
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case is IS_GROUP, ID and expected screen: 0 opens Talk, while 1 and 2 open
        // TalkGroup.
        String[][] cases = {{"0", "bob@test.example", Talk.class.getName()}, {"1", "team-1", TalkGroup.class.getName()},
                {"2", "team-2", TalkGroup.class.getName()}};

        for (String[] c : cases) {
            Notification shown = pushed(fcm, c[1], c[0]);
            assertEquals("Are you there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(c[2], open.getComponent().getClassName());
            assertEquals(c[1], open.getStringExtra("ID"));
            // The channel is looked up by the notification's own channel id; with default
            // preferences it must have a sound.
            assertNotNull(notifications.getNotificationChannel(shown.getChannelId()).getSound());
        }

        // Turns off sound, vibration and flash for groups. The next push for kind 2 must then use
        // a channel with none of them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("message_group_sound", false)
                .putBoolean("message_group_vibrate", false).putBoolean("message_group_flash", false).apply();
        NotificationChannel quiet = notifications.getNotificationChannel(pushed(fcm, "team-2", "2").getChannelId());
        assertNull(quiet.getSound());
        assertFalse(quiet.shouldVibrate() || quiet.shouldShowLights());
    }

    /** The push of a message from the id, and the notification that it raised. */
    private static Notification pushed(MyFirebaseMessagingService fcm, String id, String isGroup) {
        fcm.onMessageReceived(push(id, "From " + id, isGroup, "Are you there?"));
        // Notification id 1 is read after every push, so each push is expected to replace the last
        // one under that id.
        Notification shown = shadowOf((NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("From " + id, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return shown;
    }

    @Test
    public void aNewTokenIsSavedAnnouncedAndTheServiceLogsInWithIt() {
        String me = newUserId("pat");
        login(me, "Pat");
        await("login", service::isConnect);
        String token = "token-" + me;

        // A fresh service gets the token exactly as FCM would hand it over.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, PreferenceForLink.getDeviceToken(app));
        // The broadcast action is the package name plus ".gcm_broadcast", with the token in
        // DEVICE_TOKEN.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().equals(app.getPackageName() + ".gcm_broadcast")
                        && token.equals(i.getStringExtra("DEVICE_TOKEN"))));
        // Polls the server's record of the user's device token until the new login reports this
        // one.
        await("the login with the new token", () -> token.equals(ChatServer.deviceToken(me)));
    }
}
