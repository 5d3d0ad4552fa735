/*
 * Opens the friends menu twice from LinkMain. Item 0 must hand the system a VIEW intent on the
 * contacts URI. Item 3 opens SeekLinkUser, where a search for a random tag must list two rows. The
 * chatserver.directory property, set before login to an outsider address and name, makes one hit a
 * non-user, whose button must raise a mail chooser. The other hit is a connected staff peer, whose
 * button and the dialog's positive button put it in the friends list once LinkMain restarts. The
 * property is cleared in finally so that later tests start without it.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

/** Job 2: the friends menu's Contacts, and the staff search's invitation and new friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactsInviteTest extends JobTest {

    @Test
    public void opensContactsInvitesANonUserAndAddsAFoundUser() throws Exception {
        // Both searched addresses embed the same tag, so the search for the tag can match just
        // these two rows.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String outsider = "outsider" + tag + "@alrira.example";
        System.setProperty("chatserver.directory", outsider + ";Outsider");
        // me is the inherited field and gets its own random part, so the user's own address
        // carries another string than the tag.
        me = "me" + UUID.randomUUID().toString().substring(0, 8) + "@alrira.example";
        login(me, "Me");
        await("the connection", service::isConnect);
        try (Peer staff = new Peer("staff" + tag + "@alrira.example", "Staff")) {
            LinkMain main = start(LinkMain.class);
            main.findViewById(R.id.main_friend_imageView).performClick();
            main.findViewById(R.id.main_menu_imageButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Checking the started intent is enough here; no contacts app is run.
            Intent contacts = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, contacts.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());

            main.findViewById(R.id.main_menu_imageButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            // nextActivity(main) is the intent that menu item 3 started, so SeekLinkUser starts
            // with the same extras it would get on a device.
            SeekLinkUser seek = start(SeekLinkUser.class, nextActivity(main));
            ((EditText) seek.findViewById(R.id.activity_seek_link_user_edit)).setText(tag);
            seek.findViewById(R.id.activity_seek_link_user_seek_imageButton).performClick();
            ListView found = seek.findViewById(R.id.activity_seek_link_user_listView);
            // The search answer comes from the server asynchronously, hence a wait instead of an
            // immediate count.
            await("the two hits", () -> found.getAdapter().getCount() == 2);

            // Rows are found by their EMAIL value and not by position, because the order of the
            // two hits is not fixed here.
            tapButton(found, rowOf(found, "EMAIL", outsider));
            Intent chooser = shadowOf(seek).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            // The mail goes only to the outsider: EXTRA_EMAIL holds exactly that one address.
            assertArrayEquals(new String[] {outsider}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            tapButton(found, rowOf(found, "EMAIL", staff.id));
            // The positive button confirms adding the staff peer as a friend.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the confirmation posted before SeekLinkUser is
            // finished.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            seek.finish();
            // Restarting LinkMain makes it rebuild its friends list, where the new friend must now
            // appear.
            restart(main);
            ListView friends = main.findViewById(R.id.main_friend_listView);
            assertTrue(rowOf(friends, staff.id) >= 0);
        } finally {
            System.clearProperty("chatserver.directory");
        }
    }

    /**
     * Builds the row through the adapter with no view to reuse and clicks that row's button, as a
     * tap on the listed row would.
     */
    private static void tapButton(ListView list, int position) {
        list.getAdapter().getView(position, null, list).findViewById(R.id.adapter_seek_link_user_seek_button).performClick();
    }
}
