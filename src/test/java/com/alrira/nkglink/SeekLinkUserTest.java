/*
 * Covers the user search screen reached from LinkMain's menu. openFromMenu logs in a staff
 * address, waits for the connection, picks a menu item and starts the screen from the captured
 * intent. Item 3 gives the keyword search, whose result is either a list with a count or a
 * not-found dialog. Item 5 gives a list that flags public accounts. Adding a found user goes
 * through the row's button, a confirm dialog and the main looper, after which the friend is in the
 * database. A login that is not staff gets a toast instead of a new screen.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.UUID;

/** Searching users by keyword from the friends menu (staff accounts only), and adding one as a friend. */
@RunWith(RobolectricTestRunner.class)
public class SeekLinkUserTest extends AppTest {

    @Test
    public void aKeywordListsTheUsersFoundAndOneIsAddedAsAFriend() throws Exception {
        // A random eight-character word is put in both the peer's id and name, so exactly one user
        // matches and the count reads "1/1".
        String word = UUID.randomUUID().toString().substring(0, 8);
        try (Peer zed = new Peer("zed-" + word + "@test.example", "Zed " + word)) {
            SeekLinkUser seek = openFromMenu(3);
            search(seek, word);
            await("the user listed", () -> rows(seek).getAdapter().getCount() == 1);
            assertEquals("1/1", ((TextView) seek.findViewById(R.id.activity_seek_link_user_count_textView)).getText().toString());

            ListView rows = rows(seek);
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.adapter_seek_link_user_seek_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The friend is stored by work posted to the main looper after the confirm, so the
            // looper is drained before the database is queried.
            shadowOf(Looper.getMainLooper()).idle();
            HashMap<String, String> friend = new HashMap<>();
            assertTrue(NKGonLineDBUtl.dbQueryFriend(app, zed.id, friend));
            assertEquals("Zed " + word, friend.get("NAME"));
        }
    }

    @Test
    public void publicSearchListsThePublicAccounts() throws Exception {
        try (Peer pub = new Peer("news-" + UUID.randomUUID().toString().substring(0, 8) + "@public.corp.example", "News")) {
            SeekLinkUser seek = openFromMenu(5);
            // The listing may hold other public accounts, so the row is found by its EMAIL, and
            // only that row's IS_PUBLIC value must be true.
            await("the public account listed", () -> {
                for (int i = 0; i < rows(seek).getAdapter().getCount(); i++) {
                    HashMap<?, ?> row = (HashMap<?, ?>) rows(seek).getAdapter().getItem(i);
                    if (pub.id.equals(row.get("EMAIL")))
                        return Boolean.TRUE.equals(row.get("IS_PUBLIC"));
                }
                return false;
            });
        }
    }

    @Test
    public void aKeywordWithoutUsersGetsTheNotFoundMessage() {
        SeekLinkUser seek = openFromMenu(3);
        search(seek, "no-such-user-" + UUID.randomUUID());
        // The condition checks first that a dialog exists, because getLatestAlertDialog is null
        // until the search answer arrives.
        await("the not-found message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && seek.getString(
                R.string.data_not_found).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void aUserWhoIsNotStaffGetsTheOnlyStaffToast() {
        // This address is not on the alrira.example domain that openFromMenu uses, so the menu
        // item is refused.
        login(newUserId("amy"), "Amy");
        LinkMain main = start(LinkMain.class);
        main.findViewById(R.id.main_menu_imageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(main.getString(R.string.only_alrira), ShadowToast.getTextOfLatestToast());
        // No activity was started, so the refusal leaves the user on LinkMain.
        assertEquals(null, nextActivity(main));
    }

    /** A staff user opens SeekLinkUser from the friends menu's item. */
    private SeekLinkUser openFromMenu(int item) {
        // The random part gives each call a distinct staff address on the alrira.example domain.
        login("amy-" + UUID.randomUUID().toString().substring(0, 8) + "@alrira.example", "Amy");
        LinkMain main = start(LinkMain.class);
        // Waits until the service reports a connection before the menu is used.
        await("login", service::isConnect);
        main.findViewById(R.id.main_menu_imageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent intent = nextActivity(main);
        assertEquals(SeekLinkUser.class.getName(), intent.getComponent().getClassName());
        return start(SeekLinkUser.class, intent);
    }

    private static void search(SeekLinkUser seek, String keyword) {
        ((TextView) seek.findViewById(R.id.activity_seek_link_user_edit)).setText(keyword);
        seek.findViewById(R.id.activity_seek_link_user_seek_imageButton).performClick();
    }

    private static ListView rows(SeekLinkUser seek) {
        return seek.findViewById(R.id.activity_seek_link_user_listView);
    }
}
