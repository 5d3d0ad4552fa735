/*
 * Checks three setup entries of LinkMain: entry 3 sets the network kind, entry 6 the sync
 * interval, and entry 5 the device that receives messages. choose() waits for the service's login,
 * starts LinkMain once per test, taps an entry and picks an item of its dialog. Each test then
 * checks the saved preference, the shown label, and how the service's connection or LinkMain's
 * screen reacts.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connection settings on LinkMain's setup tab: network kind, sync interval, message receiving device. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest extends AppTest {
    /**
     * This is built on a test's first choose() and destroyed by closeMain. It stays null if a test
     * never chooses, which leaves nothing to close.
     */
    private ActivityController<LinkMain> main;

    /** LinkMain, started once the service is online, with the setup entry tapped and its dialog item chosen. */
    private LinkMain choose(int entry, int item) {
        if (main == null) {
            await("login", service::isConnect);
            main = Robolectric.buildActivity(LinkMain.class).setup();
        }
        ((ListView) main.get().findViewById(R.id.main_setup_listView)).performItemClick(null, entry, entry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return main.get();
    }

    @After
    public void closeMain() {
        if (main != null)
            main.pause().stop().destroy();
    }

    private static String entryText(LinkMain main, int entry) {
        ListView setup = main.findViewById(R.id.main_setup_listView);
        // The row's view is built from the adapter, so the label is read as the list would show
        // it.
        return ((TextView) setup.getAdapter().getView(entry, null, setup).findViewById(R.id.adapter_main_setup_textView))
                .getText().toString();
    }

    @Test
    public void wifiOnlyDropsTheMobileConnectionAndAnyNetworkBringsItBack() {
        login(newUserId("kim"), "Kim");
        String[] kinds = app.getResources().getStringArray(R.array.connect_setup_array);
        // Item 0 is the first network kind, and it must save the Wi-Fi-only preference.
        LinkMain linkMain = choose(3, 0);
        assertTrue(PreferenceForLink.getOnlyWifi(app));
        assertEquals(kinds[0], entryText(linkMain, 3));
        await("the service off the mobile network", () -> !service.isConnect());

        // Item 1 of the same entry allows any network again.
        choose(3, 1);
        assertEquals(kinds[1], entryText(linkMain, 3));
        await("the service back online", service::isConnect);
    }

    @Test
    public void aSyncIntervalIsSavedAndTheServiceThenClosesItsIdleConnection() {
        login(newUserId("lou"), "Lou");
        choose(6, 1);  // every 15 minutes: INFO_ONLINE;N (_Ze), then changeSyncTime
        assertEquals(15, PreferenceForLink.getSyncTime(app));
        main.pause();  // no screen open: the service no longer keeps the line
        await("the idle connection closed", () -> !service.isConnect());
    }

    @Test
    public void theMessageReceiveSettingMakesThisDeviceTheOneThatGetsMessages() {
        login(newUserId("max"), "Max");
        LinkMain linkMain = choose(5, 0);  // ZU, the server answers ZV naming this device, the app answers _Za
        await("this device chosen", () -> PreferenceForLink.getOnlyMessageDevice(app));
        ImageView info = linkMain.findViewById(R.id.main_info_imageView);
        PorterDuffColorFilter magenta = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_ATOP);
        // The filter compares equal by color and mode, so a new magenta SRC_ATOP filter matches
        // the one LinkMain sets when the service's broadcast arrives.
        await("the service's broadcast reaching LinkMain", () -> magenta.equals(info.getColorFilter()));
        assertEquals(magenta, info.getColorFilter());
    }
}
