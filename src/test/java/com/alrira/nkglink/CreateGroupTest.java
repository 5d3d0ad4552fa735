/*
 * Drives group creation from LinkMain's friends menu (item 2) through CreateGroup, and checks the
 * a packet the invited peer receives. The first test reads the group id, the type and name, and
 * the member list from fixed slices of that packet. It then checks the local row with IS_GROUP 2
 * and that tapping it opens TalkGroup. The second test checks the two refusal toasts and that
 * CreateGroup stays open. The third picks a gallery picture, runs SelectPortrait and sends its
 * result back, then expects creation to complete with the group's portrait time on the server.
 * loginWithFriends is given the peer so that its row can be picked in CreateGroup's list.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

/** LinkMain's friends menu → CreateGroup → _a → a → GROUP_CREATE_OK; the group is listed and opens TalkGroup. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends GroupTest {

    @Test
    public void aNamedGroupIsCreatedListedAndOpened() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            loginWithFriends("Amy", bob);
            LinkMain main = start(LinkMain.class);
            CreateGroup create = openCreateGroup(main);
            ((EditText) create.findViewById(R.id.create_group_edit)).setText("Hikers");
            // Picks the peer as a member by the row's ID value.
            clickRow(create.findViewById(R.id.create_group_listView), row -> bob.id.equals(row.get("ID")));
            // a search that hides the picked friend keeps the pick
            ((EditText) create.findViewById(R.id.create_group_seek_edit)).setText("zzz");
            create.findViewById(R.id.create_group_button).performClick();

            // Blocks until the peer has received the a packet.
            byte[] a = bob.await("a");
            // The 60 characters from 2 are the group id that the later asserts look up.
            String groupId = Peer.field(a, 2, 60);
            // The one character at 1 and the name at 62 join into 2Hikers: type 2 followed by the
            // typed name.
            assertEquals("2Hikers", Peer.field(a, 1, 1) + Peer.field(a, 62, 60));
            // The member list is id;name;flag per member: the creator with 1, then the picked peer
            // with 0.
            assertEquals(me + ";Amy;1;" + bob.id + ";Bob;0", Peer.field(a, 176, 400));
            await("GROUP_CREATE_OK closes CreateGroup", create::isFinishing);
            HashMap<String, String> group = new HashMap<>();
            // dbQueryFriend fills the map and returns whether the id has a row, so a false means
            // the group was not stored.
            assertTrue(NKGonLineDBUtl.dbQueryFriend(app, groupId, group));
            assertEquals("2", group.get("IS_GROUP"));

            // The group's row in LinkMain's friends list is found by its ID.
            clickRow(main.findViewById(R.id.main_friend_listView), row -> groupId.equals(row.get("ID")));
            TalkGroup talk = open(main, TalkGroup.class);
            assertFalse(talk.isFinishing());
        }
    }

    @Test
    public void anEmptyNameOrNoMemberIsRefused() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            loginWithFriends("Amy", bob);
            CreateGroup create = openCreateGroup(start(LinkMain.class));
            ListView friends = create.findViewById(R.id.create_group_listView);
            // This first click picks the peer, so only the empty name is wrong at this press.
            clickRow(friends, row -> bob.id.equals(row.get("ID")));
            create.findViewById(R.id.create_group_button).performClick();
            // With no name, the name toast is shown first.
            assertEquals(create.getString(R.string.group_name_invalid), ShadowToast.getTextOfLatestToast());

            ((EditText) create.findViewById(R.id.create_group_edit)).setText("Hikers");
            // Clicking the same row again drops the pick. With a name now set, the member check is
            // the one that refuses.
            clickRow(friends, row -> bob.id.equals(row.get("ID")));
            create.findViewById(R.id.create_group_button).performClick();
            assertEquals(create.getString(R.string.group_invalid_member), ShadowToast.getTextOfLatestToast());
            // Neither refusal closes CreateGroup.
            assertFalse(create.isFinishing());
        }
    }

    @Test
    public void aGroupPhotoFromSelectPortraitIsUploadedBeforeTheGroupIsCreated() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            loginWithFriends("Amy", bob);
            CreateGroup create = openCreateGroup(start(LinkMain.class));
            ((EditText) create.findViewById(R.id.create_group_edit)).setText("Hikers");
            clickRow(create.findViewById(R.id.create_group_listView), row -> bob.id.equals(row.get("ID")));
            create.findViewById(R.id.create_group_photo_imageview).performClick();
            // choose(0) takes the first entry of the photo dialog, which starts the gallery pick.
            choose(0);
            // The gallery (the host's) gives a picture, and the media store its file.
            File picture = new File(app.getCacheDir(), "hill.jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A 400 by 300 JPEG at quality 90 gives SelectPortrait a real image to decode.
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The picture is registered with the media store, whose URI is what the gallery hands
            // back.
            Uri uri = MediaStoreStandIn.install().addImage(picture.getPath());
            Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
            // Answers CreateGroup's pending pick with that URI, as the gallery would.
            shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

            SelectPortrait portrait = open(create, SelectPortrait.class);
            // 300 ms of looper time lets SelectPortrait finish loading the picture before OK is
            // pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            portrait.findViewById(R.id.select_portrait_ok_button).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(portrait).getResultCode());
            // SelectPortrait's result is delivered to CreateGroup by hand, so CreateGroup gets the
            // chosen portrait.
            shadowOf(create).receiveResult(portrait.getIntent(), Activity.RESULT_OK, shadowOf(portrait).getResultIntent());
            create.findViewById(R.id.create_group_button).performClick();

            // The finish comes after the upload and the create round trip, so only the end state
            // is awaited.
            await("PORTRAIT_UPLOAD_OK, _a, then GROUP_CREATE_OK closing CreateGroup", create::isFinishing);
            String groupId = Peer.field(bob.await("a"), 2, 60);
            // The server holds a portrait time for the new group id; 14 characters is a full
            // date-time stamp.
            assertEquals(14, bob.portraitTime(groupId).length());
        }
    }

    /**
     * Menu item 2 opens CreateGroup; open returns the activity that LinkMain started.
     */
    private CreateGroup openCreateGroup(LinkMain main) {
        main.findViewById(R.id.main_menu_imageButton).performClick();
        choose(2);
        return open(main, CreateGroup.class);
    }
}
