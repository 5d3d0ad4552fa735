/*
 * Checks three ways friends enter the local friend table. The phone book test seeds contacts by
 * email, by a formatted phone number and by an unknown id, and sets the SIM country before login.
 * It expects the two peers stored under their phone book names, NO_NKGLINK for the stranger,
 * ADD_FRIEND for both, and the peer's portrait time. The second test adds a contact after login
 * and uses menu item 1, then the row's long-press menu for sticky and delete. The third answers
 * the scan intent with a mailto result. friend, broadcast and the list helpers read the table, the
 * sent broadcasts and LinkMain's list for the asserts.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** Friends from the phone book, on demand from the friends menu, and the friend menu's sticky and delete. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTest {

    @Test
    public void phoneBookContactsOnTheServerBecomeFriendsWithTheirPortraits() throws Exception {
        String me = newUserId("amy"), stranger = newUserId("nobody");
        // 09 plus eight digits gives a ten-digit mobile; nextInt(100000000) of 1234567 gives
        // 0901234567.
        String mobile = String.format("09%08d", new Random().nextInt(100000000));
        try (Peer bob = new Peer(newUserId("bob"), "Bob");
             Peer carol = new Peer(newUserId("carol"), "Carol", "886", mobile)) {
            uploadPortrait(bob, "20260102030405");
            PhoneBook.install();
            PhoneBook.add("Bobby", bob.id, null);
            // The contact's number drops the leading 0 and adds +886, a space and a dash. For
            // 0901234567 it reads +886 901-234567, which must still match the peer.
            PhoneBook.add("Carol C", null, "+886 " + mobile.substring(1, 4) + "-" + mobile.substring(4));
            PhoneBook.add("Nobody", stranger, null);
            // The SIM country is set before login, so the phone book is read with it.
            shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                    .setSimCountryIso("tw");

            login(me, "Amy");
            LinkMain main = start(LinkMain.class);

            await("bob and carol as friends", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id)
                    && NKGonLineDBUtl.dbExistFriend(app, carol.id));
            // The phone book's name is stored, not the name the peer registered.
            assertEquals("Bobby", friend(bob.id).get("NAME"));
            assertEquals("Carol C", friend(carol.id).get("NAME"));
            await("NO_NKGLINK for the stranger", () -> broadcast("NO_NKGLINK", stranger));
            await("ADD_FRIEND for both", () -> broadcast("ADD_FRIEND", bob.id) && broadcast("ADD_FRIEND", carol.id));
            // PORTRAIT_UPD holds the time of the portrait uploaded before login.
            await("bob's portrait", () -> "20260102030405".equals(friend(bob.id).get("PORTRAIT_UPD")));
            // Switches LinkMain to the friends tab so its list is shown.
            main.findViewById(R.id.main_friend_imageView).performClick();
            await("the friends list", () -> listed(main, bob.id) && listed(main, carol.id));
        }
    }

    @Test
    public void updateContactsAddsANewContactAndTheFriendMenuChangesItsRow() throws Exception {
        String me = newUserId("amy");
        try (Peer dave = new Peer(newUserId("dave"), "Dave")) {
            PhoneBook.install();
            login(me, "Amy");
            LinkMain main = start(LinkMain.class);
            await("login", service::isConnect);

            // The contact is added after login, so only the update contacts item below can find
            // it.
            PhoneBook.add("Dave D", dave.id, null);
            main.findViewById(R.id.main_menu_imageButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // update contacts
            await("dave as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, dave.id));

            main.findViewById(R.id.main_friend_imageView).performClick();
            await("dave listed", () -> listed(main, dave.id));
            friendMenu(main, dave.id).clickOnItem(0);  // sticky
            // Sticky is stored on the friend row and read back through dbQueryFriendSticky.
            assertEquals(true, NKGonLineDBUtl.dbQueryFriendSticky(app, dave.id));
            friendMenu(main, dave.id).clickOnItem(1);  // delete
            // Delete keeps the row and sets IS_GROUP to 8; the friend helper would give null on a
            // missing row.
            assertEquals("8", friend(dave.id).get("IS_GROUP"));
        }
    }

    @Test
    public void aScannedQrCodeAddsTheFriend() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(newUserId("amy"), "Amy");
            LinkMain main = start(LinkMain.class);
            await("login", service::isConnect);

            main.findViewById(R.id.main_menu_imageButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);  // scan a QR code
            ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
            // The scanner covers LinkMain and returns its result as LinkMain comes back.
            ActivityController<?> host = controllerOf(main).pause().stop().restart().start();
            // The result carries the peer's id as a mailto: text, with the QR_CODE format.
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("SCAN_RESULT", "mailto:" + bob.id).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            host.resume();
            await("bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));
            // The name comes from the server, since no phone book entry exists for the peer.
            assertEquals("Bob", friend(bob.id).get("NAME"));
        }
    }

    /**
     * An unknown id gives an empty map, so a get on it returns null and not an exception.
     */
    private HashMap<String, String> friend(String id) {
        HashMap<String, String> row = new HashMap<>();
        NKGonLineDBUtl.dbQueryFriend(app, id, row);
        return row;
    }

    /** Whether the service has broadcast the event for the id (a copy of the list: the service's thread adds to it). */
    static boolean broadcast(String type, String id) {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream().anyMatch(
                (Intent i) -> type.equals(i.getStringExtra("TYPE")) && id.equals(i.getStringExtra("ID")));
    }

    /**
     * rowOf's result is the row position; listed treats any negative value as absent.
     */
    private static int position(LinkMain main, String id) {
        return rowOf(main.findViewById(R.id.main_friend_listView), id);
    }

    private static boolean listed(LinkMain main, String id) {
        return position(main, id) >= 0;
    }

    /** Long-presses the friend's row, as the user opens the friend menu. */
    private static ShadowAlertDialog friendMenu(LinkMain main, String id) {
        // The menu is the dialog that menuAt returns for the row at the friend's position.
        return menuAt(main.findViewById(R.id.main_friend_listView), position(main, id));
    }

    /** The peer uploads a portrait of its own as SelectPortrait does. */
    static void uploadPortrait(Peer peer, String time) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 bitmap keeps the JPEG small; only the time given with it is checked.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        peer.uploadPortrait(peer.id, jpeg.toByteArray(), time);
    }
}
