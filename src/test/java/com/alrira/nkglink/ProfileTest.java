/*
 * Robolectric tests of the profile screen, SetupInfo, opened from LinkMain's setup tab. A valid
 * new name is saved to preferences, and another peer's Q lookup on the server returns it. LinkMain
 * then passes it to CreateGroup as SELF_NAME. Names that are too short or contain separators are
 * refused, and the QR button starts the ZXing encode intent with the user's own id. openSetupInfo
 * and savedName are shared by the tests.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Profile (SetupInfo from LinkMain's setup tab): the name, the QR code. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    /**
     * Clicks setup row 0, checks that the started intent targets SetupInfo, then starts SetupInfo
     * directly, since Robolectric does not launch it.
     */
    private SetupInfo openSetupInfo(LinkMain main) {
        ((ListView) main.findViewById(R.id.main_setup_listView)).performItemClick(null, 0, 0);
        assertEquals(SetupInfo.class.getName(), nextActivity(main).getComponent().getClassName());
        return start(SetupInfo.class);
    }

    /**
     * Reads "NAME" from the map that getSelfIdName fills; null if the key is not there.
     */
    private static String savedName(android.content.Context context) {
        HashMap<String, String> me = new HashMap<>();
        PreferenceForLink.getSelfIdName(context, me);
        return me.get("NAME");
    }

    @Test
    public void aNewNameIsSavedSentInANewLoginAndUsedByTheMainScreen() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            await("login", service::isConnect);
            // Built with a controller rather than start, so the test can pause and resume LinkMain
            // around SetupInfo.
            ActivityController<LinkMain> main = Robolectric.buildActivity(LinkMain.class).setup();
            try {
                SetupInfo info = openSetupInfo(main.get());
                ((EditText) info.findViewById(R.id.setup_info_name_editText)).setText("Amelia");
                // LinkMain is paused while SetupInfo is in front, as it would be on a device.
                main.pause();
                info.findViewById(R.id.setup_info_save_Button).performClick();
                assertTrue(info.isFinishing());
                assertEquals("Amelia", savedName(app));

                // The server knows the new name from the new login (x): another user looks it up.
                byte[] q = new byte[81];
                // The 81-byte Q request is filled with spaces. 'Q' goes at 0, the new user's id in
                // bytes 1–40 and Bob's id in bytes 41–80.
                java.util.Arrays.fill(q, (byte) ' ');
                q[0] = 'Q';
                Peer.put(q, 1, 40, me);
                Peer.put(q, 41, 40, bob.id);
                String[] found = new String[1];
                await("the new name on the server", () -> {
                    // The request is sent again on each poll until the R reply's field at 121, 30
                    // wide, reads "Amelia". The IOException is wrapped because the lambda cannot
                    // throw it.
                    try {
                        bob.send(q);
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                    return "Amelia".equals(found[0] = Peer.field(bob.await("R"), 121, 30));
                });

                // Back on the main screen, the name it hands on is the new one.
                main.resume();
                // Menu item 2 starts CreateGroup, whose intent shows the name LinkMain holds after
                // resuming.
                main.get().findViewById(R.id.main_menu_imageButton).performClick();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
                Intent createGroup = nextActivity(main.get());
                assertEquals(CreateGroup.class.getName(), createGroup.getComponent().getClassName());
                assertEquals("Amelia", createGroup.getStringExtra("SELF_NAME"));
            } finally {
                // Tears LinkMain down in finally, so it does not outlive a failed assertion.
                main.pause().stop().destroy();
            }
        }
    }

    @Test
    public void aNameShorterThanTwoOrWithASeparatorIsRefused() {
        login(newUserId("cy"), "Cy");
        SetupInfo info = openSetupInfo(start(LinkMain.class));
        EditText name = info.findViewById(R.id.setup_info_name_editText);
        // " " and "A" are shorter than two; "A;B" and "A,B" hold separators. Each must leave
        // SetupInfo open and the saved name "Cy".
        for (String bad : new String[] {" ", "A", "A;B", "A,B"}) {
            name.setText(bad);
            info.findViewById(R.id.setup_info_save_Button).performClick();
            assertFalse(info.isFinishing());
            assertEquals("Cy", savedName(app));
        }
        // Only the last toast is checked; it must mention 2, the minimum length.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
    }

    @Test
    public void theQrCodeShowsTheOwnIdThroughTheEncoder() {
        String me = newUserId("dee");
        login(me, "Dee");
        SetupInfo info = openSetupInfo(start(LinkMain.class));
        info.findViewById(R.id.setup_info_qrcode_Button).performClick();
        Intent encode = shadowOf(info).getNextStartedActivity();
        // The ZXing encode action must carry the user's own id as ENCODE_DATA.
        assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
        assertEquals(me, encode.getStringExtra("ENCODE_DATA"));
    }
}
