/*
 * Sends four kinds of message from TalkGroup to a group the peer set up with the user in it: a
 * sticker from the face panel, a camera photo, a recorded voice and a file from FileExplorer.
 * After each, the peer must receive a ZD message naming the group and carrying the type I, P, S or
 * F. For the last three, the body names an upload that the peer downloads and compares byte for
 * byte with what the test wrote. assertGroupMessage runs after each send and holds back the next
 * one to a later second.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GroupMediaTest extends MediaAppTest {

    @Test
    public void aPhotoAVoiceAFileAndAStickerGoToTheGroup() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            // The group id is the peer's id followed by the group's stamp, the same stamp the
            // packet sends.
            String me = newUserId("amy"), group = bob.id + "20261217100000";
            login(me, "Amy");
            await("online", service::isConnect);
            // Both members are listed with flag 1, so the user's row is stored as a group
            // TalkGroup can open.
            bob.sendGroup("2", group, "Team", "20261217100000", bob.id + ";" + bob.name + ";1;" + me + ";Amy;1");
            await("the group", () -> NKGonLineDBUtl.dbExistFriend(app, group));
            ActivityController<TalkGroup> talk = open(TalkGroup.class, new Intent(app, TalkGroup.class)
                    .putExtra("ID", group).putExtra("NAME", "Team").putExtra("IS_GROUP", "2"));
            AbsListView tools = talk.get().findViewById(R.id.talkGroup_tool_gridview);

            // A sticker.
            talk.get().findViewById(R.id.talkGroup_face_imageButton).performClick();
            // faceWindow is TalkGroup's private sticker panel, read with ReflectionHelpers to
            // click its first sticker.
            PopupWindow panel = ReflectionHelpers.getField(talk.get(), "faceWindow");
            ((AbsListView) panel.getContentView().findViewById(R.id.emoticons_popup_window_gridView)).performItemClick(null, 0, 0);
            assertGroupMessage(receive(bob, "ZD"), group, "I");

            // A photo from the camera.
            tools.performItemClick(null, 1, 1);
            Intent toCamera = shadowOf(talk.get()).getNextStartedActivity();
            File shot = new File(app.getFilesDir(), "DCIM/Camera/shot.png");
            byte[] photo = picture(shot, 50);
            // Links the output URI the app gave the camera to the file just written, so the result
            // finds those bytes.
            media.setPath(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot.getPath());
            // The camera's result carries no data; the photo is read through the output URI.
            returnResult(talk, toCamera, Activity.RESULT_OK, null);
            assertArrayEquals(photo, download(bob, assertGroupMessage(receive(bob, "ZD"), group, "P")));

            // A voice.
            tools.performItemClick(null, 2, 2);
            // Pressing the mic starts TalkGroup's private recorder, whose output path the next
            // lines write to.
            press(talk.get().findViewById(R.id.talkGroup_mic_imageView), MotionEvent.ACTION_DOWN);
            MediaRecorder recorder = ReflectionHelpers.getField(talk.get(), "recorder");
            byte[] voice = bytes(new File(shadowOf(recorder).getOutputPath()), 12000, 4);
            TextView time = talk.get().findViewById(R.id.talkGroup_mic_time_textView);
            // The timer must reach 00:01, a full second of recording, before the release.
            await("a second of recording", () -> time.getText().toString().equals("00:01"));
            press(talk.get().findViewById(R.id.talkGroup_mic_imageView), MotionEvent.ACTION_UP);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // OK
            assertArrayEquals(voice, download(bob, assertGroupMessage(receive(bob, "ZD"), group, "S")));

            // A file from the explorer.
            byte[] report = bytes(new File(app.getFilesDir(), "report.txt"), 12000, 5);
            tools.performItemClick(null, 3, 3);
            Intent toExplorer = nextActivity(talk.get());
            ActivityController<FileExplorer> explorer = open(FileExplorer.class, toExplorer);
            ListView files = explorer.get().findViewById(R.id.activity_file_explorer_listView);
            // One click, since report.txt sits at the top of the files folder and no folder is
            // entered.
            files.performItemClick(null, position(files, "NAME", "report.txt"), 0);
            returnResult(talk, toExplorer, Activity.RESULT_OK, resultOf(explorer));
            // The body is stored name;file name;size, as in the one-to-one file message.
            String[] file = assertGroupMessage(receive(bob, "ZD"), group, "F").split(";");
            assertEquals("report.txt", file[1]);
            assertArrayEquals(report, download(bob, file[0]));
        }
    }

    /**
     * The message reached the member as one of the group's; its body comes back. The next is sent
     * in a later second, since a message's date-time is its key.
     */
    static String assertGroupMessage(byte[] zd, String group, String type) {
        // The 60 characters from 42 hold the group id, so the message is the group's and not a
        // private one.
        assertEquals(group, Peer.field(zd, 42, 60));
        assertEquals(type, Peer.field(zd, 207, 10));
        // The 14 characters from 172 are the message's date-time. Equal-length stamps compare as
        // text in time order, so this waits until the clock has moved past it.
        await("a new second", () -> Utl.getDateTimeString().compareTo(Peer.field(zd, 172, 14)) > 0);
        return Peer.field(zd, 287, 200);
    }
}
