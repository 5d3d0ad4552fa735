/*
 * Runs first-start registration. A new user gives a mail and a name in VerifyMail, the server
 * prints the code it would mail, and the test reads that code off System.out and types it into
 * WaitVerifyMail. The success test follows the result back to VerifyMail, then checks the saved
 * id, a lookup by another user and the main screen's connected state. The refusal test tries a
 * malformed mail, a blank name and a wrong code.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** First start: LinkMain sends a new user to VerifyMail, the mailed code is typed in WaitVerifyMail, the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class VerifyMailTest extends AppTest {
    /**
     * Everything printed to System.out during one test. It is never cleared within the test, so
     * mailedCode searches the whole log.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The original System.out, kept so it can be restored and so the output still reaches the test
     * log.
     */
    private PrintStream systemOut;

    /** The stand-in server prints the mail it would send; the user reads it there. */
    @Before
    public void readConsole() {
        systemOut = System.out;
        // Each byte goes to both the capture and the original stream; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                systemOut.write(b);
            }
        }, true));
    }

    @After
    public void restoreConsole() {
        // JUnit runs this after a failed test too, so a later test never writes into this test's
        // buffer.
        System.setOut(systemOut);
    }

    @Test
    public void aNewUserVerifiesTheMailAndLogsIn() throws Exception {
        login(null, null);
        LinkMain main = start(LinkMain.class);
        VerifyMail verify = start(VerifyMail.class, nextActivity(main));
        await("the connection", service::isConnect);

        String mail = newUserId("amy");
        // The intent VerifyMail started is kept; it is later handed back to VerifyMail with
        // receiveResult.
        Intent wait = next(verify, mail, "Amy");
        WaitVerifyMail waitMail = start(WaitVerifyMail.class, wait);
        type(waitMail, R.id.wait_verify_mail_code_edit, mailedCode(mail));
        waitMail.findViewById(R.id.wait_verify_mail_next_Button).performClick();
        // The verify_success dialog's positive button, once the main looper idles, must finish
        // WaitVerifyMail with RESULT_OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.verify_success), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(waitMail).getResultCode());
        assertTrue(waitMail.isFinishing());
        // Robolectric does not pass results between activities by itself, so the result is fed
        // back to VerifyMail by hand, and VerifyMail must then finish.
        shadowOf(verify).receiveResult(wait, Activity.RESULT_OK, null);
        assertTrue(verify.isFinishing());
        HashMap<String, String> self = new HashMap<>();
        // getSelfIdName fills the map, and the verified mail must now be the saved id.
        PreferenceForLink.getSelfIdName(app, self);
        assertEquals(mail, self.get("ID"));
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            // A second user asks the server for the mail; getting the name Amy back shows the
            // login carried the name entered in VerifyMail.
            await("the login under the name", () -> "Amy".equals(lookUp(bob, mail)));
        }
        await("the connected state on the main screen",
                () -> main.findViewById(R.id.main_network_imageview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBadMailAnEmptyNameAndAWrongCodeAreRefused() {
        login(null, null);
        VerifyMail verify = start(VerifyMail.class);
        await("the connection", service::isConnect);

        assertNull(next(verify, "amy@test", "Amy"));
        // A refused mail shows this toast, and no screen is opened.
        assertEquals("Mail account error.", ShadowToast.getTextOfLatestToast());
        // A name made only of spaces and a semicolon must open no screen either.
        assertNull(next(verify, newUserId("amy"), " ; "));

        String mail = newUserId("amy");
        WaitVerifyMail waitMail = start(WaitVerifyMail.class, next(verify, mail, "Amy"));
        String code = mailedCode(mail);
        // Picks a code sure to differ from the mailed one: 0001 when the mailed code is 0000, 0000
        // otherwise.
        type(waitMail, R.id.wait_verify_mail_code_edit, code.equals("0000") ? "0001" : "0000");
        waitMail.findViewById(R.id.wait_verify_mail_next_Button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(verify.getString(R.string.verify_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the error dialog's button WaitVerifyMail closes, and the saved id below must still
        // be empty.
        assertTrue(waitMail.isFinishing());
        HashMap<String, String> self = new HashMap<>();
        PreferenceForLink.getSelfIdName(app, self);
        assertEquals("", self.get("ID"));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Enters the mail and name in VerifyMail and taps next; returns the screen it opened, if any. */
    private static Intent next(VerifyMail verify, String mail, String name) {
        type(verify, R.id.verify_mail_id_edit, mail);
        type(verify, R.id.verify_mail_name_edit, name);
        verify.findViewById(R.id.verify_mail_next_Button).performClick();
        // Null when the tap opened no screen; the refusal test relies on this.
        return nextActivity(verify);
    }

    /** The code in the mail that the server would send to the address. */
    private String mailedCode(String mail) {
        // Pattern.quote keeps the dots and @ of the mail literal, so only a line for exactly this
        // address matches; the code is the run of digits after it.
        Pattern pattern = Pattern.compile("mail to " + Pattern.quote(mail) + ": your verification code is (\\d+)");
        // A one-element array lets the lambda hand the matcher out, since a lambda can only
        // capture effectively final locals.
        Matcher[] found = new Matcher[1];
        // The whole capture is rematched on each poll, so a line printed between polls is still
        // found, and find() takes the first mail to this address.
        await("the mail to " + mail, () -> (found[0] = pattern.matcher(console.toString())).find());
        return found[0].group(1);
    }

    /** The name under which the server knows the user as another user looks it up (Q: R, or Q if unknown). */
    static String lookUp(Peer peer, String wanted) {
        // Builds Q on a space-filled buffer: 'Q', then the wanted id or number in 40 bytes from 1,
        // then the asker in 40 bytes from 41.
        byte[] q = new byte[81];
        Arrays.fill(q, (byte) ' ');
        q[0] = 'Q';
        Peer.put(q, 1, 40, wanted);
        Peer.put(q, 41, 40, peer.id);
        try {
            peer.send(q);
        } catch (IOException e) {
            // Rethrown unchecked so that lookUp can be called inside await lambdas.
            throw new UncheckedIOException(e);
        }
        while (true) {
            // Packets of other kinds may come first and are skipped. R carries the user's name in
            // 30 bytes from 121, and a Q answer means no such user, which gives null.
            byte[] reply = peer.await("");  // the next packet, whatever its code
            if (reply[0] == 'R' || reply[0] == 'Q')
                return reply[0] == 'R' ? Peer.field(reply, 121, 30) : null;
        }
    }
}
