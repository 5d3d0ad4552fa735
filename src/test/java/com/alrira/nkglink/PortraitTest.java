/*
 * Robolectric tests of portraits. The first test picks a JPEG from the album in SetupInfo and
 * crops it in SelectPortrait, handing each result back by hand. It checks that the portrait is
 * shown and stored, and that another peer can then read a full 14-character portrait time from the
 * server. The second test has a peer upload a portrait, then logs in as another user who holds her
 * as a friend and runs the contact update from the menu. It checks that the friend row shows a
 * 96-px bitmap and that tapping it opens a popup. The jpeg helper supplies both images.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Portrait: set from the album in SetupInfo, cropped, uploaded; another user downloads and shows it. */
@RunWith(RobolectricTestRunner.class)
public class PortraitTest extends AppTest {

    /**
     * Encodes a width×height bitmap of one flat colour as JPEG at quality 90 and returns the
     * bytes; nothing is written to disk here.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aPortraitFromTheAlbumIsCroppedSavedUploadedAndShown() throws Exception {
        String me = newUserId("pia");
        login(me, "Pia");
        // Waits for the service to connect before any screen opens, since the portrait upload goes
        // through it.
        await("login", service::isConnect);
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pick.jpg");
        // Creates the public Pictures directory, which may not exist yet in the test sandbox.
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(600, 800));
        }
        Uri uri = MediaStoreStandIn.install().addImage(picked.getPath());

        LinkMain main = start(LinkMain.class);
        ((ListView) main.findViewById(R.id.main_setup_listView)).performItemClick(null, 0, 0);
        // Consumes the intent for SetupInfo that LinkMain started, then starts SetupInfo directly,
        // since Robolectric does not launch it.
        nextActivity(main);
        SetupInfo info = start(SetupInfo.class);
        info.findViewById(R.id.setup_info_pen_imageView_imageView).performClick();
        // Item 0 of the dialog is the album choice, as the ACTION_PICK intent checked next shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries only the uri, as its data.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(SelectPortrait.class.getName(), crop.getComponent().getClassName());
        // Built from the crop intent, so SelectPortrait gets the same extras and data that
        // SetupInfo sent.
        SelectPortrait select = Robolectric.buildActivity(SelectPortrait.class, crop).setup().get();
        // Runs 300 ms of queued main-looper work before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        select.findViewById(R.id.select_portrait_ok_button).performClick();
        await("the cropped portrait saved", select::isFinishing);
        // SelectPortrait's own result intent is handed back to SetupInfo as the crop result.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertNotNull(((ImageView) info.findViewById(R.id.setup_info_user_imageView)).getDrawable());
        assertTrue(NKGonLineDBUtl.dbExistImagePortrait(app, me));

        // The upload (ZZ3/ZZ4) ends with ZZ7: the server now tells others the portrait's time.
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            // Polls, because the upload runs asynchronously. A length of 14 means a full date-time
            // string has been stored.
            await("ZZ7 on the server", () -> bob.portraitTime(me).length() == 14);
        }
    }

    @Test
    public void anotherUsersPortraitIsDownloadedAfterZZ8AndShownLarge() throws Exception {
        try (Peer amy = new Peer(newUserId("amy"), "Amy")) {
            // Amy's device uploads her portrait (ZZ3) and announces it (ZZ7).
            amy.uploadPortrait(amy.id, jpeg(120, 120), "20260101120000");

            login(newUserId("ben"), "Ben");
            // Amy is put straight into the local friends table, so the update covers her portrait.
            NKGonLineDBUtl.dbInsertFriend(app, amy.id, "Amy", 0, null);
            await("login", service::isConnect);
            LinkMain main = start(LinkMain.class);
            main.findViewById(R.id.main_friend_imageView).performClick();
            main.findViewById(R.id.main_menu_imageButton).performClick();
            // Item 1 of the menu dialog is the one that updates contacts and portraits.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // update the contacts and portraits
            await("Amy's portrait downloaded", () -> NKGonLineDBUtl.dbExistImagePortrait(app, amy.id));

            ListView friends = main.findViewById(R.id.main_friend_listView);
            View[] row = new View[1];
            await("the friends list shows the portrait at 96 px", () -> {
                // Waits for the list to have two rows, then reads the row at index 1.
                if (friends.getAdapter().getCount() != 2)
                    return false;
                // The one-element array carries the view out of the lambda, whose captured locals
                // must be effectively final.
                row[0] = friends.getAdapter().getView(1, null, friends);
                Bitmap photo = ((BitmapDrawable) ((ImageView) row[0].findViewById(R.id.adapter_friend_imageview)).getDrawable()).getBitmap();
                // The longest side must be 96 px, so the 120×120 upload has to appear scaled to
                // 96×96.
                return Math.max(photo.getWidth(), photo.getHeight()) == 96;
            });
            View row0 = row[0];
            row0.findViewById(R.id.adapter_friend_imageview).performClick();
            // Tapping the portrait must open a popup window that is still showing.
            assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        }
    }
}
