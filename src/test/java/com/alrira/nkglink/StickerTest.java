/*
 * Tests stickers in a friend talk and the sticker store. The first test sends a sticker from the
 * default set through the talk's panel. It then receives a sticker of a set the app lacks, which
 * must be downloaded and stored before it is shown. The second test opens the store while offline
 * and reconnects so the catalogue loads. It then previews and adds a set, hands the result back to
 * the store, and checks that a talk's panel has a tab for the set. The panel is read from Talk's
 * private faceWindow field.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerTest extends MediaAppTest {

    @Test
    public void aStickerGoesToTheFriendAndTheFriendsStickerOfAMissingSetIsDownloadedAndShown() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            String me = newUserId("amy");
            login(me, "Amy");
            ActivityController<Talk> talk = openTalk(bob);
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            // The sticker panel shows the default set; its third sticker is sent.
            talk.get().findViewById(R.id.talk_face_imageButton).performClick();
            AbsListView stickers = panel(talk.get()).getContentView().findViewById(R.id.emoticons_popup_window_gridView);
            assertEquals(8, stickers.getAdapter().getCount());
            // The default set holds eight stickers. Clicking position 2 picks the third, so the
            // frame must name emoticons_1_3.png of set "1".
            stickers.performItemClick(null, 2, 2);
            byte[] zd = receive(bob, "ZD");
            assertEquals("I", Peer.field(zd, 207, 10));
            assertEquals("1", Peer.field(zd, 217, 10));
            // The name is compared lower-cased, so the file name in the frame may differ in case.
            assertEquals("emoticons_1_3.png", Peer.field(zd, 287, 100).toLowerCase());

            // Bob's sticker is of set 2, which the app lacks: it downloads it (L/M, N/P), then shows it.
            bob.sendMessage(me, "ILL", "2", "emoticons_2_2.png", "20261217093000");
            // The receipt carries the date-time of Bob's sticker at offset 142. By the time it
            // arrives, the image of set 2 must already be stored.
            assertEquals("20261217093000", Peer.field(receive(bob, "ZG"), 142, 14));
            assertTrue(NKGonLineDBUtl.dbExistImage(app, "emoticons_2_2.png"));
            ListView list = talk.get().findViewById(R.id.talk_listView);
            await("Bob's sticker in the talk", () -> row(list, "ILL", "emoticons_2_2.png") != null);
            assertEquals("Bob", row(list, "ILL", "emoticons_2_2.png").get("NAME"));
        }
    }

    @Test
    public void theStoreListsTheCatalogueAndADownloadedSetIsUsableInATalk() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(newUserId("amy"), "Amy");
            await("online", service::isConnect);
            // Opened while offline: the catalogue is asked for once the service is connected again.
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = network.getActiveNetworkInfo();
            // Clearing the active network and broadcasting the change makes the service drop its
            // connection, so the store opens with no link to ask for its catalogue.
            shadowOf(network).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await("offline", () -> !service.isConnect());
            ActivityController<SelectNewEmoticons> store = open(SelectNewEmoticons.class, new Intent(app, SelectNewEmoticons.class));
            // Restoring the network and broadcasting again reconnects. The open store must then
            // fetch the catalogue without being reopened.
            shadowOf(network).setActiveNetworkInfo(wifi);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ListView sets = store.get().findViewById(R.id.activity_select_emoticons_listView);
            // Only set 2 is offered, and its first image must be stored along with the catalogue.
            await("set 2 in the store, with its first image", () -> sets.getAdapter().getCount() == 1
                    && NKGonLineDBUtl.dbExistImage(app, "emoticons_2_1.png"));

            sets.performItemClick(null, 0, 0);
            Intent toPreview = nextActivity(store.get());
            ActivityController<PreviewEmoticons> preview = open(PreviewEmoticons.class, toPreview);
            Button add = preview.get().findViewById(R.id.activity_preview_emoticons_button);
            // The add button shows only once the preview has loaded, and by then all four images
            // of set 2 must be stored.
            await("the set's images downloaded", () -> add.getVisibility() == View.VISIBLE);
            for (int i = 1; i <= 4; i++)
                assertTrue(NKGonLineDBUtl.dbExistImage(app, "emoticons_2_" + i + ".png"));
            add.performClick();
            // The preview's result is handed to the store by hand. Once the set is added, the
            // store lists no sets.
            returnResult(store, toPreview, Activity.RESULT_OK, resultOf(preview));
            assertEquals(0, sets.getAdapter().getCount());

            ActivityController<Talk> talk = openTalk(bob);
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));
            LinearLayout kinds = panel(talk.get()).getContentView().findViewById(R.id.emoticons_popup_window_horscroll_layout);
            ArrayList<Object> tags = new ArrayList<>();
            for (int i = 0; i < kinds.getChildCount(); i++)
                tags.add(kinds.getChildAt(i).getTag());
            // Each tab in the panel's horizontal row is tagged with its set number. The assertion
            // message prints all tags if "2" is missing.
            assertTrue(tags.toString(), tags.contains("2"));
        }
    }

    private static PopupWindow panel(Talk talk) {
        return ReflectionHelpers.getField(talk, "faceWindow");
    }
}
