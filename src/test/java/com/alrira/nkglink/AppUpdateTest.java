/*
 * Checks the app-update path against the chat server, with the offered version set through the
 * chatserver.appVersion system property before login. openManualUpdate logs in, opens ManualUpdate
 * from LinkMain's setup list and waits until the offered version is shown. The tests then check
 * the update button, the downloaded file and its install intent. Another test checks that LinkMain
 * prompts once a higher version arrives, and the last checks that the version line opens
 * ShowUpdateDoc.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.utility.Utl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/** App update: LinkMain's check on bind, ManualUpdate's download and install prompt, ShowUpdateDoc. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppTest {

    /**
     * Runs after each test, so the next test does not inherit a version set here.
     */
    @After
    public void offerTheSameVersion() {
        System.clearProperty("chatserver.appVersion");
    }

    private ManualUpdate openManualUpdate(String offered) {
        System.setProperty("chatserver.appVersion", offered);
        login(newUserId("upd"), "Upd");
        LinkMain main = start(LinkMain.class);
        await("login", service::isConnect);
        ListView setup = main.findViewById(R.id.main_setup_listView);
        // Setup row 4 must start ManualUpdate. The intent is only checked, and ManualUpdate is
        // then started with no intent.
        setup.performItemClick(null, 4, 0);
        Intent next = nextActivity(main);
        assertEquals(ManualUpdate.class.getName(), next.getComponent().getClassName());
        ManualUpdate update = start(ManualUpdate.class);
        TextView last = update.findViewById(R.id.manual_update_last_version_textView);
        // The update button's visibility is decided only once this version has arrived, so the
        // tests read it after this wait.
        await("the latest version (ZB)", () -> offered.equals(last.getText().toString()));
        return update;
    }

    @Test
    public void aNewerVersionIsDownloadedAndOpenedThroughTheFileProvider() throws Exception {
        ManualUpdate update = openManualUpdate("7.07");
        View button = update.findViewById(R.id.manual_update_update_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // A one-element array lets the lambda keep the intent it found. Each poll takes one
        // started activity off the list, so intents that are not ACTION_VIEW are passed over.
        Intent[] install = new Intent[1];
        await("the install prompt", () -> (install[0] = shadowOf(update).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        // A content URI under the app's .provider authority shows that the APK is handed out
        // through FileProvider.
        assertEquals("content", install[0].getData().getScheme());
        assertEquals(app.getPackageName() + ".provider", install[0].getData().getAuthority());
        HashMap<String, String> paths = new HashMap<>();
        Utl.getLinkFilePath(app, paths);
        File apk = new File(paths.get("DOWNLOAD"), "Link.apk");
        // The file saved in the app's DOWNLOAD folder must hold what the server served for 7.07.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("Link 7.07"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void theSameVersionOffersNoUpdate() {
        ManualUpdate update = openManualUpdate("7.06");
        assertEquals(View.GONE, update.findViewById(R.id.manual_update_update_button).getVisibility());
    }

    @Test
    public void linkMainChecksTheVersionOnBindAndPromptsOnItsNextResume() {
        // 10.00 is above 7.06 as a number but sorts below it as text, so a string comparison would
        // give no prompt.
        System.setProperty("chatserver.appVersion", "10.00");  // versions compare by number
        login(newUserId("chk"), "Chk");
        await("login", service::isConnect);
        // LinkMain is built directly rather than with start(), so stopApp does not close it and
        // the finally block has to.
        ActivityController<LinkMain> main = Robolectric.buildActivity(LinkMain.class).setup();
        try {
            await("the version (APP_VERSION)", () -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "APP_VERSION".equals(i.getStringExtra("TYPE"))));
            // the broadcast is listed before it reaches LinkMain: resume until the prompt shows
            await("the prompt", () -> {
                // Each pause and resume gives LinkMain another chance to show the prompt after the
                // broadcast has reached it.
                main.pause().resume();
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            });
            assertEquals(app.getString(R.string.prompt_update_app),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void theVersionLineOpensTheUpdateNotes() {
        login(newUserId("doc"), "Doc");
        LinkMain main = start(LinkMain.class);
        main.findViewById(R.id.main_setup_version_textview).performClick();
        assertEquals(ShowUpdateDoc.class.getName(), nextActivity(main).getComponent().getClassName());
        ShowUpdateDoc doc = start(ShowUpdateDoc.class);
        // 7.06 is the app's own version, the same version that theSameVersionOffersNoUpdate
        // offers.
        assertEquals("7.06", ((TextView) doc.findViewById(R.id.show_update_version_textView)).getText().toString());
    }
}
