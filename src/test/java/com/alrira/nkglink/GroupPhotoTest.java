/*
 * Follows a group photo from choice to display. A PNG placed in MediaStoreStandIn is picked in the
 * member screen and cropped in SelectPortrait. The cropped photo is then stored and shown as a
 * circle, uploaded until the peer reports a portrait time, and fetched into the group's talk
 * screen. Activity results are handed back by hand through Robolectric shadows, so the crop
 * screen's intent serves both to start it and to match its result. The second test starts from a
 * photo the peer uploaded before the group existed, and checks only the fetch.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

/** Job 6: a group's photo, chosen in ViewGroupMember, uploaded, and fetched by the other members. */
@RunWith(RobolectricTestRunner.class)
public class GroupPhotoTest extends JobTest {

    @Test
    public void aPhotoChosenForTheGroupIsCroppedUploadedAndShown() throws Exception {
        loginMe();
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            String group = createGroup(friend);
            File album = new File(app.getFilesDir(), "album.png");
            try (FileOutputStream out = new FileOutputStream(album)) {
                out.write(png(400, 300));
            }
            // A 400 by 300 picture is written to the app's files and registered so the album pick
            // can return its URI.
            Uri picked = MediaStoreStandIn.install().addImage(album.getPath());
            ViewGroupMember members = start(ViewGroupMember.class, new Intent().putExtra("GROUP_ID", group).putExtra("IS_GROUP", "1"));
            ImageView photo = members.findViewById(R.id.view_group_member_photo_imageview);

            photo.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // the album
            // Answering the album request with the picked URI makes the member screen start the
            // crop screen, whose intent is captured next.
            shadowOf(members).receiveResult(shadowOf(members).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
            Intent crop = nextActivity(members);
            SelectPortrait select = start(SelectPortrait.class, crop);
            // Advancing the main looper by 300 ms lets work that SelectPortrait posts with a delay
            // run before OK is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            select.findViewById(R.id.select_portrait_ok_button).performClick();
            await("the cropped photo saved", select::isFinishing);
            // The crop result goes back under the same crop intent that started SelectPortrait.
            shadowOf(members).receiveResult(crop, Activity.RESULT_OK, shadowOf(select).getResultIntent());
            // The shown image must equal the circle-cut form of the stored portrait, not the raw
            // crop.
            assertTrue(shows(photo, NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(app, group)));

            // The upload is taken as done once the peer's portrait time for the group is
            // non-empty.
            await("the photo uploaded", () -> !friend.portraitTime(group).isEmpty());
            showsFetchedPhoto(group);
        }
    }

    @Test
    public void aMemberFetchesTheGroupPhoto() throws Exception {
        loginMe();
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            // The id has the same form that createGroup builds for this creator, so the group
            // created next is the one this photo belongs to.
            String group = friend.id + "20240102100000";
            friend.uploadPortrait(group, png(32, 32), "20240102100000");

            createGroup(friend);
            showsFetchedPhoto(group);
        }
    }

    /** The group's talk screen asks for the group's photo (ZZ8, ZZ9), downloads it and shows it. */
    private void showsFetchedPhoto(String group) {
        TalkGroup talk = start(TalkGroup.class, new Intent().putExtra("ID", group).putExtra("NAME", "Group").putExtra("IS_GROUP", "1"));
        ImageView photo = talk.findViewById(R.id.talkGroup_friend_imageview);
        await("the group photo fetched and shown", () -> {
            HashMap<String, String> row = new HashMap<>();
            // Both the PORTRAIT_UPD field and the pixels must be set, so a stale image cannot pass
            // before the download finishes.
            return NKGonLineDBUtl.dbQueryFriend(app, group, row) && row.get("PORTRAIT_UPD") != null
                    && shows(photo, NKGonLineDBUtl.dbQueryFriendPhoto(app, group));
        });
    }

    /**
     * A missing photo counts as not shown; otherwise the pixels are compared with sameAs against
     * the circle form, and the cast expects a BitmapDrawable.
     */
    private static boolean shows(ImageView view, Bitmap photo) {
        return photo != null && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(Utl.getCircleBitmap(photo));
    }

    /**
     * The picture is a solid blue ARGB_8888 image; PNG is lossless, so the quality argument of 100
     * does not change the bytes.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
