/*
 * Robolectric tests of photo messages between the logged-in user and a Peer who acts as the friend
 * through the chat server. The first test sends two album photos through Talk, SelectAlbum and
 * SelectPhoto. Each screen's result is handed back by hand to the screen that started it. It then
 * takes a third photo through the camera intent, and receivePhotos checks every image on the
 * peer's side. The second test has the peer send a photo, then checks that ViewPhoto downloads the
 * big image and that touches zoom and move it.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends MediaAppTest {

    @Test
    public void photosFromTheAlbumAndTheCameraGoToTheFriend() throws Exception {
        // try-with-resources closes the peer when the test ends, whether an assertion fails or
        // not.
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(newUserId("amy"), "Amy");
            File dir = new File(app.getFilesDir(), "DCIM/Camera");
            // The returned bytes are kept so they can be compared at the end, as Base64, with what
            // the peer downloads.
            byte[] first = picture(new File(dir, "a.png"), 60), second = picture(new File(dir, "b.png"), 61);
            media.addImage(dir + "/a.png");
            media.addImage(dir + "/b.png");
            ActivityController<Talk> talk = openTalk(bob);
            // Waits until the local database holds Bob as a friend before any tool in the talk is
            // used.
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            // Tools → album → the folder → both photos → send.
            AbsListView tools = talk.get().findViewById(R.id.talk_tool_gridview);
            // Position 0 of the tool grid leads to the album, as the SelectAlbum intent read next
            // shows; position 1 is the camera, used further down.
            tools.performItemClick(null, 0, 0);
            Intent toAlbum = nextActivity(talk.get());
            ActivityController<SelectAlbum> album = open(SelectAlbum.class, toAlbum);
            ListView folders = album.get().findViewById(R.id.activity_select_album_listView);
            // The test expects folder row 1 to be the camera folder that holds a.png and b.png.
            folders.performItemClick(null, 1, 1);
            Intent toPhotos = nextActivity(album.get());
            ActivityController<SelectPhoto> photos = open(SelectPhoto.class, toPhotos);
            GridView grid = photos.get().findViewById(R.id.activity_select_photo_gridView);
            // Selects the first two cells, one for each picture, passing a view built by the
            // adapter as the clicked view.
            for (int i = 0; i < 2; i++)
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            ((Button) photos.get().findViewById(R.id.activity_select_photo_send_Button)).performClick();
            // Results go back innermost first: SelectPhoto's result reaches SelectAlbum, then
            // SelectAlbum's result reaches Talk, which is the order the real screens return in.
            returnResult(album, toPhotos, Activity.RESULT_OK, resultOf(photos));
            returnResult(talk, toAlbum, Activity.RESULT_OK, resultOf(album));

            // Collects the Base64 of every big image downloaded, across both calls to
            // receivePhotos.
            List<String> got = new ArrayList<>();
            String lastSent = receivePhotos(bob, 2, got);
            await("a new second, for a new photo name", () -> Utl.getDateTimeString().compareTo(lastSent) > 0);
            // Tools → camera: the camera app writes the picture into the media row that the talk made for it.
            tools.performItemClick(null, 1, 1);
            Intent toCamera = shadowOf(talk.get()).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
            File shot = new File(dir, "shot.png");
            byte[] third = picture(shot, 62);
            media.setPath(toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot.getPath());
            returnResult(talk, toCamera, Activity.RESULT_OK, null);

            // The camera sends one more photo message, which receivePhotos adds to the same list.
            receivePhotos(bob, 1, got);
            // Order is not checked: each sent picture only has to be among the three downloads.
            for (byte[] sent : new byte[][] {first, second, third})
                assertTrue(got.contains(Base64.getEncoder().encodeToString(sent)));
            assertFalse("the camera's shot is removed once sent", shot.exists() || media.has(shot.getPath()));
        }
    }

    /** The friend gets photo messages, and downloads the big and the small image of each. */
    private static String receivePhotos(Peer friend, int count, List<String> got) throws Exception {
        // Stays null when count is 0; otherwise it holds the date-time field of the last message
        // read.
        String dateTime = null;
        for (int i = 0; i < count; i++) {
            byte[] zd = receive(friend, "ZD");
            // The field at 207, 10 wide, must read "P" for a photo message.
            assertEquals("P", Peer.field(zd, 207, 10));
            String big = Peer.field(zd, 287, 100);
            // The small image's name is the big one with each "." replaced by "-s.", so "x.png"
            // becomes "x-s.png". Both downloads must give the same bytes.
            assertArrayEquals(download(friend, big), download(friend, big.replace(".", "-s.")));
            got.add(Base64.getEncoder().encodeToString(download(friend, big)));
            // This 14-wide field is what the caller compares against Utl.getDateTimeString to wait
            // for a new second.
            dateTime = Peer.field(zd, 172, 14);
        }
        return dateTime;
    }

    @Test
    public void aFriendsPhotoIsShownAndOpeningItDownloadsTheBigImageToZoomAndMove() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            String me = newUserId("amy");
            login(me, "Amy");
            ActivityController<Talk> talk = openTalk(bob);
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            File made = new File(app.getCacheDir(), "p.png");
            // Both calls use the same file, so the test keeps only the returned byte arrays, which
            // are then uploaded under the two names.
            byte[] small = picture(made, 40), big = picture(made, 300);
            bob.upload("261217090000-peer.png", big);
            // The small image gets the big name with "-s" before the extension, the same naming
            // that receivePhotos checks.
            bob.upload("261217090000-peer-s.png", small);
            bob.sendMessage(me, "PHOTO", "BIG", "261217090000-peer.png", "20261217090000");
            // The app's ZG reply to the peer must echo the message's date-time in the field at
            // 142, 14 wide.
            assertEquals("20261217090000", Peer.field(receive(bob, "ZG"), 142, 14));
            ListView list = talk.get().findViewById(R.id.talk_listView);
            // Polls, because the message reaches the talk list asynchronously through the service.
            await("the photo in the talk", () -> row(list, "PHOTO", "261217090000-peer.png") != null);
            assertEquals("Bob", row(list, "PHOTO", "261217090000-peer.png").get("NAME"));
            assertNotNull(NKGonLineDBUtl.dbQueryImageByPhoto(app, "261217090000-peer.png"));

            // Tapping it opens the viewer, which downloads the big image and shows it.
            list.performItemClick(null, rowIndex(list, "PHOTO", "261217090000-peer.png"), 0);
            ViewPhoto viewer = open(talk.get(), ViewPhoto.class);
            CustomImageView photo = viewer.findViewById(R.id.activity_view_photo_ImageView);
            await("the big image", () -> photo.getDrawable() != null);
            // The viewer saves the big image under the files dir, in Pictures/Link Image, with the
            // message's name.
            assertArrayEquals(big, Files.readAllBytes(new File(app.getFilesDir(), "Pictures/Link Image/261217090000-peer.png").toPath()));

            // Two fingers spread: it zooms; one finger then moves it.
            int width = photo.getWidth();
            // ACTION_DOWN, then ACTION_POINTER_DOWN with index 1 shifted into the action bits,
            // puts two fingers down 100 px apart. The moves then spread them to 200 px apart, at x
            // 50 and 250.
            touch(viewer, MotionEvent.ACTION_DOWN, 100, 300);
            touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
            touch(viewer, MotionEvent.ACTION_MOVE, 100, 300, 200, 300);
            touch(viewer, MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
            assertTrue(photo.getWidth() > width);
            int left = photo.getLeft();
            // A single finger goes down at 150 and moves to 200. The view's left edge must change,
            // meaning the zoomed image moved.
            touch(viewer, MotionEvent.ACTION_DOWN, 150, 300);
            touch(viewer, MotionEvent.ACTION_MOVE, 200, 300);
            assertTrue(photo.getLeft() != left);
        }
    }
}
