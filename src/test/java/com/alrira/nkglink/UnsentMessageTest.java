/*
 * Logs in, lets Talk add Bob as a friend, cuts the network and sends a text. The text must be kept
 * as one TALK row with no server time. After reconnecting, the text must reach Bob once, and the
 * same row must get its server time instead of a second row being added.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A text written while offline is kept and sent once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class UnsentMessageTest extends AppTest {

    @Test
    public void aTextWrittenOfflineIsSentOnReconnectOnce() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            await("login", service::isConnect);
            Talk talk = start(Talk.class, new Intent(app, Talk.class).putExtra("ID", bob.id).putExtra("NAME", "Bob"));
            await("bob added", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await("offline", () -> !service.isConnect());

            ((EditText) talk.findViewById(R.id.talk_edit)).setText("written offline");
            talk.findViewById(R.id.talk_send_imageButton).performClick();
            // Sending while offline must show the retry prompt as a toast.
            assertEquals(talk.getString(R.string.retry_connect_prompt), ShadowToast.getTextOfLatestToast());
            // One row with no SERVER_DATE_TIME is the kept, unsent text.
            assertEquals(1, unsent());

            shadowOf(cm).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The text is read from Bob's next ZD at the body offset 287; the 4000 width takes all
            // of it.
            assertEquals("written offline", Peer.field(bob.await("ZD"), 287, 4000));
            // The server time is written onto the existing row, so the count of rows without one
            // drops to zero.
            await("the server time on the row", () -> unsent() == 0);
            // Exactly one row holds the text; a resend that inserted a new row instead of updating
            // the kept one would give 2.
            assertEquals(1, rows("TALK = ?", "written offline"));
        }
    }

    /**
     * Counts TALK rows still waiting for a server time, across every conversation, not only Bob's.
     */
    private int unsent() {
        return rows("SERVER_DATE_TIME IS NULL");
    }

    /**
     * Counts TALK rows matching a where clause with ? placeholders filled from args;
     * try-with-resources closes the cursor even when the query throws.
     */
    private int rows(String where, String... args) {
        try (Cursor c = NKGonLineDB.getInstance(app).getReadableDatabase().query("TALK", null, where, args, null, null, null)) {
            return c.getCount();
        }
    }
}
