package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Extension number: in a talk with a staff friend, Zh → Zi gives it, and the dial item hands tel://<ext> to the phone app. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionNumberTest extends AppTest {

    @Test
    public void theDialItemHandsTheStaffFriendsExtensionToThePhoneApp() throws Exception {
        String me = newUserId("lea");
        String staff = "kim-" + UUID.randomUUID().toString().substring(0, 8) + "@alrira.example";
        // Set before the peer connects, so the server can answer with this extension.
        System.setProperty("chatserver.ext." + staff, "2105");
        PackageInfo phoneApp = new PackageInfo();
        phoneApp.packageName = "com.zoiper.android.app";
        try (Peer kim = new Peer(staff, "Kim")) {
            login(me, "Lea");
            // Installed after login but before Talk opens, so the dial item can find the phone
            // app's package.
            shadowOf(app.getPackageManager()).installPackage(phoneApp);
            await("login", service::isConnect);
            // The peer's text makes a stored talk with the staff id before Talk is opened for it.
            kim.sendText(me, "call me", "20260103090000");
            await("kim's text", () -> NKGonLineDBUtl.dbExistTalk(app, staff, staff, "20260103090000", "Kim"));

            Talk talk = start(Talk.class, new Intent(app, Talk.class).putExtra("ID", staff).putExtra("NAME", "Kim")
                    .putExtra("IS_GROUP", "0"));
            GridView tools = talk.findViewById(R.id.talk_tool_gridview);
            await("Zi's extension", () -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "EXT_NO".equals(i.getStringExtra("TYPE")) && "2105".equals(i.getStringExtra("CONTENT"))));
            // Runs the broadcast's handling on the main thread, so Talk knows the extension before
            // the dial item is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(tools).performItemClick(4);

            Intent dial = shadowOf(talk).getNextStartedActivity();
            // Talk may start other intents first; they are skipped until the VIEW intent that
            // dials.
            while (!Intent.ACTION_VIEW.equals(dial.getAction()))
                dial = shadowOf(talk).getNextStartedActivity();
            assertEquals("com.zoiper.android.app", dial.getPackage());
            assertEquals("tel://2105", dial.getDataString());
        } finally {
            System.clearProperty("chatserver.ext." + staff);
        }
    }
}
