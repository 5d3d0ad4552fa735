/*
 * Opens Talk for an id that is not yet a friend and checks both outcomes of asking the server
 * about it. A user the server knows is added as a friend and its chat stays open. An id the server
 * does not know brings up a dialog naming it, and that dialog's positive button closes the talk
 * without saving a friend.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: a talk opened for an id that is not a friend asks the server with Q. */
@RunWith(RobolectricTestRunner.class)
public class TalkUnknownIdTest extends JobTest {

    /**
     * NAME is empty and IS_GROUP is "0", so the talk starts as a 1:1 chat knowing nothing but the
     * id.
     */
    private Talk openTalk(String id) {
        return start(Talk.class, new Intent().putExtra("ID", id).putExtra("NAME", "").putExtra("IS_GROUP", "0"));
    }

    @Test
    public void aUserFoundByRIsAddedAndItsChatShown() throws Exception {
        loginMe();
        try (Peer peer = new Peer(newUserId("peer"), "Peer")) {
            Talk talk = openTalk(peer.id);
            // Two waits: the friend row must be written first, then the latest dialog must be
            // dismissed before the chat counts as shown.
            await("the friend added from R", () -> NKGonLineDBUtl.dbExistFriend(app, peer.id));
            await("the chat shown", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(peer.id, ((TextView) talk.findViewById(R.id.talk_friend_email_textView)).getText().toString());
            assertFalse(talk.isFinishing());
        }
    }

    @Test
    public void anIdWithoutTheAppShowsTheDialogAndCloses() {
        loginMe();
        String nobody = newUserId("nobody");
        Talk talk = openTalk(nobody);
        // The dialog is matched by its message containing this id, so an older dialog left from
        // the same run cannot satisfy the wait.
        await("the NO_NKGLINK dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(nobody));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the talk closed", talk::isFinishing);
        assertTrue(talk.isFinishing());
        // The refused id must not be left behind as a friend.
        assertFalse(NKGonLineDBUtl.dbExistFriend(app, nobody));
    }
}
