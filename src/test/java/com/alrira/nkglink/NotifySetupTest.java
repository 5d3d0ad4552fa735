/*
 * Covers the notification preferences in two tests. The first lets a Peer text the logged-in user
 * and reads the channel of the newest notification, turning sound, vibration and lights off in
 * NotifySetup and then the notify switch itself, after which stored texts raise nothing new. The
 * second fills MediaStoreStandIn with two built-in sounds, records each MediaPlayer through
 * ShadowMediaPlayer, taps the first sound in SelectNotifySound and confirms, then reads the
 * friend's row for the chosen path. lastNotification and lastText return null when nothing has
 * been posted.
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
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Notification settings (NotifySetup from LinkMain's setup tab) and the sound list (SelectNotifySound). */
@RunWith(RobolectricTestRunner.class)
public class NotifySetupTest extends AppTest {

    private static Notification lastNotification(Context context) {
        List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The last entry of getAllNotifications is taken as the newest notification.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String lastText(Context context) {
        Notification last = lastNotification(context);
        return last == null ? null : last.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The channel of the last notification: it holds the sound, vibration and lights on SDK 26+. */
    private static NotificationChannel lastChannel(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(lastNotification(context).getChannelId());
    }

    @Test
    public void thePersonalSettingsGovernTheNotificationsTheServiceRaises() throws Exception {
        String me = newUserId("hal");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Hal");
            await("login", service::isConnect);
            LinkMain main = start(LinkMain.class);
            bob.sendText(me, "first", "20260101120000");
            // Polling on the text rather than on any notification matters once earlier
            // notifications exist, as they would satisfy a plain check.
            await("the notification of the first text", () -> "first".equals(lastText(app)));
            NotificationChannel channel = lastChannel(app);
            assertNotNull(channel.getSound());
            assertTrue(channel.shouldVibrate() && channel.shouldShowLights());

            ((ListView) main.findViewById(R.id.main_setup_listView)).performItemClick(null, 2, 2);
            assertEquals(NotifySetup.class.getName(), nextActivity(main).getComponent().getClassName());
            NotifySetup setup = start(NotifySetup.class);
            // Each tap turns one option off, as the first channel showed all three on.
            for (String off : new String[] {"message_personal_sound", "message_personal_vibrate", "message_personal_flash"})
                SettingsScreens.tap(setup, off);
            bob.sendText(me, "quiet", "20260101120030");
            await("the notification of the quiet text", () -> "quiet".equals(lastText(app)));
            channel = lastChannel(app);
            assertNull(channel.getSound());
            assertFalse(channel.shouldVibrate() || channel.shouldShowLights());

            SettingsScreens.tap(setup, "message_personal_notify");
            // Turning notify off also disables the options that depend on it, as the sound
            // preference shows.
            assertFalse(setup.findPreference("message_personal_sound").isEnabled());
            bob.sendText(me, "second", "20260101120100");
            bob.sendText(me, "third", "20260101120200");
            // Waiting until the last text is stored ensures both were handled; the newest
            // notification still being quiet then shows neither was notified.
            await("the texts stored", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260101120200", "Bob"));
            assertEquals("quiet", lastText(app));
        }
    }

    @Test
    public void theSoundsAreListedAndTheOneTappedIsPlayedAndChosen() throws Exception {
        login(newUserId("ivy"), "Ivy");
        File ding = new File(app.getFilesDir(), "ding.ogg");
        // An empty ding.ogg is made on disk; only its path gets media info below.
        new FileOutputStream(ding).close();
        MediaStoreStandIn media = MediaStoreStandIn.install();
        media.addNotificationSound(ding.getPath(), "Ding");
        media.addNotificationSound(new File(app.getFilesDir(), "chime.ogg").getPath(), "Chime");
        // MediaInfo gives ding a length of 1000 ms, so a player with this data source can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ding.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the screen creates is recorded in order, so players.get(0) is the
        // first one made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The friend row must exist first, since the chosen sound is saved into it as NOTIFY_FILE.
        NKGonLineDBUtl.dbInsertFriend(app, "joe@test.example", "Joe", 0, null);

        SelectNotifySound select = Robolectric.buildActivity(SelectNotifySound.class,
                new Intent(app, SelectNotifySound.class).putExtra("ID", "joe@test.example")).setup().get();
        ListView sounds = select.findViewById(R.id.activity_select_notify_sound_listView);
        // Both built-in sounds are listed, so the adapter holds 2 rows.
        assertEquals(2, sounds.getAdapter().getCount());
        sounds.performItemClick(null, 0, 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(ding.getPath()), players.get(0).getDataSource());

        // The button saves the tapped sound to the friend and finishes the activity.
        select.findViewById(R.id.activity_select_notify_sound_button).performClick();
        assertTrue(select.isFinishing());
        HashMap<String, String> joe = new HashMap<>();
        NKGonLineDBUtl.dbQueryFriend(app, "joe@test.example", joe);
        assertEquals(ding.getPath(), joe.get("NOTIFY_FILE"));
    }
}
