/*
 * Records a voice message in Talk and plays a received one. A file of known bytes is written at
 * the path Robolectric's MediaRecorder shadow reports, and the test checks the ZD Bob receives and
 * the bytes he downloads. Bob then uploads a sound and sends it. Tapping its row must save it
 * under Media/Link Sound with Bob's exact bytes and start a MediaPlayer on that file.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends MediaAppTest {

    @Test
    public void aRecordingGoesToTheFriendAndTheFriendsVoiceIsDownloadedAndPlayed() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            String me = newUserId("amy");
            login(me, "Amy");
            ActivityController<Talk> talk = openTalk(bob);
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            // Tools → recorder; the mic is held for a second while the microphone records.
            ((AbsListView) talk.get().findViewById(R.id.talk_tool_gridview)).performItemClick(null, 2, 2);
            // Holding the mic down starts recording; the recorder field is read only after this,
            // when it has been set.
            press(talk.get().findViewById(R.id.talk_mic_imageView), MotionEvent.ACTION_DOWN);
            MediaRecorder recorder = ReflectionHelpers.getField(talk.get(), "recorder");
            String recording = shadowOf(recorder).getOutputPath();
            // Known bytes go at the path the app records to, so the upload can be compared with
            // them afterwards.
            byte[] voice = sound(new File(recording), 1);
            media.addSound(recording, 1500);
            TextView time = talk.get().findViewById(R.id.talk_mic_time_textView);
            // The timer must reach 00:01 before the mic is released.
            await("a second of recording", () -> time.getText().toString().equals("00:01"));
            press(talk.get().findViewById(R.id.talk_mic_imageView), MotionEvent.ACTION_UP);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // OK

            byte[] zd = receive(bob, "ZD");
            // In Bob's ZD the type field starts at offset 207, and the body at 287 holds the
            // recording's file name.
            assertEquals("S", Peer.field(zd, 207, 10));
            assertEquals(new File(recording).getName(), Peer.field(zd, 287, 100));
            assertArrayEquals(voice, download(bob, new File(recording).getName()));

            // Bob's voice: tapping it downloads it, then it plays.
            byte[] bobs = sound(new File(app.getCacheDir(), "bob.amr"), 2);
            bob.upload("261217091000-peer.amr", bobs);
            bob.sendMessage(me, "SOUND", "", "261217091000-peer.amr", "20261217091000");
            ListView list = talk.get().findViewById(R.id.talk_listView);
            await("Bob's voice in the talk", () -> rowIndex(list, "SOUND", "261217091000-peer.amr") >= 0);
            // The path where the app must save Bob's sound once the row is tapped.
            String saved = new File(app.getFilesDir(), "Media/Link Sound/261217091000-peer.amr").getPath();
            media.addSound(saved, 2500);
            // Registers the saved file with Robolectric's MediaPlayer as 2500 ms long and prepared
            // with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(2500, 0));
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Collects each MediaPlayer created from here on, so the one the tap starts can be
            // checked.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            list.performItemClick(null, rowIndex(list, "SOUND", "261217091000-peer.amr"), 0);
            await("Bob's voice playing", () -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
            assertEquals(DataSource.toDataSource(saved), players.get(0).getDataSource());
            // The saved file must be exactly Bob's upload.
            assertArrayEquals(bobs, Files.readAllBytes(new File(saved).toPath()));
        }
    }

    /** What the microphone wrote: more than one 8000-byte chunk of an AMR file. */
    private static byte[] sound(File file, int seed) throws Exception {
        byte[] data = new byte[12000];
        new Random(seed).nextBytes(data);
        // The first 6 bytes are replaced by the AMR header #!AMR\n; the rest stay random from the
        // seed.
        System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
        // Parent folders are created first, so the write works when the folder does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }
}
