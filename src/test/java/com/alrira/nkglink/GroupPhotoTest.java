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
import java.util.Arrays;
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
            Uri picked = MediaStoreStandIn.install().addImage(album.getPath());
            ViewGroupMember members = start(ViewGroupMember.class, new Intent().putExtra("GROUP_ID", group).putExtra("IS_GROUP", "1"));
            ImageView photo = members.findViewById(R.id.view_group_member_photo_imageview);

            photo.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // the album
            shadowOf(members).receiveResult(shadowOf(members).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
            Intent crop = nextActivity(members);
            SelectPortrait select = start(SelectPortrait.class, crop);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            select.findViewById(R.id.select_portrait_ok_button).performClick();
            await("the cropped photo saved", select::isFinishing);
            shadowOf(members).receiveResult(crop, Activity.RESULT_OK, shadowOf(select).getResultIntent());
            assertTrue(shows(photo, NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(app, group)));

            await("the photo uploaded", () -> !portraitTime(friend, group).isEmpty());
            showsFetchedPhoto(group);
        }
    }

    @Test
    public void aMemberFetchesTheGroupPhoto() throws Exception {
        loginMe();
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            String group = friend.id + "20240102100000";
            byte[] data = png(32, 32);
            byte[] zz3 = blank(228 + data.length);
            Peer.put(zz3, 0, 3, "ZZ3");
            Peer.put(zz3, 3, 100, "peer-" + friend.id);
            Peer.put(zz3, 103, 100, Utl.getPortraitName(group) + ".jpg");
            Peer.put(zz3, 203, 10, Integer.toString(data.length));
            Peer.put(zz3, 213, 10, "0");
            Peer.put(zz3, 223, 5, Integer.toString(data.length));
            System.arraycopy(data, 0, zz3, 228, data.length);
            friend.send(zz3);
            friend.await("ZZ4");
            byte[] zz7 = blank(117);
            Peer.put(zz7, 0, 3, "ZZ7");
            Peer.put(zz7, 3, 100, group);
            Peer.put(zz7, 103, 14, "20240102100000");
            friend.send(zz7);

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
            return NKGonLineDBUtl.dbQueryFriend(app, group, row) && row.get("PORTRAIT_UPD") != null
                    && shows(photo, NKGonLineDBUtl.dbQueryFriendPhoto(app, group));
        });
    }

    private static boolean shows(ImageView view, Bitmap photo) {
        return photo != null && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(Utl.getCircleBitmap(photo));
    }

    /** The portrait time that the server gives for the id (ZZ8, answered by ZZ9). */
    private static String portraitTime(Peer peer, String id) {
        byte[] zz8 = blank(203);
        Peer.put(zz8, 0, 3, "ZZ8");
        Peer.put(zz8, 3, 100, "peer-" + peer.id);
        Peer.put(zz8, 103, 100, id);
        try {
            peer.send(zz8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return Peer.field(peer.await("ZZ9"), 103, 14);
    }

    private static byte[] blank(int length) {
        byte[] packet = new byte[length];
        Arrays.fill(packet, (byte) ' ');
        return packet;
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
