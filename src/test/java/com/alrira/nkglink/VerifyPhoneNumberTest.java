/*
 * Covers phone verification in two tests. The first sets the SIM country to tw, types a number
 * into VerifyPhoneNumber and lets WaitVerify send the code by SMS. It then feeds back two received
 * SMS built as raw PDUs, an unrelated one first. The code must fill the field, and the success
 * dialog must come only after 3 s of looper time; another user then finds Amy by country code and
 * number. The second test has a short, a wrong and then the right code all refused, nothing saved,
 * and the closed screen's receivers gone.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

/** Phone verification: the phone sends itself the code by SMS, reads it back, and the next login carries the number. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneNumberTest extends AppTest {

    @Test
    public void theCodeSentBySmsIsReadBackAndTheNumberGoesWithTheLogin() throws Exception {
        String me = newUserId("amy");
        login(me, "Amy");
        // The SIM country tw goes with the 886 prefix that the SMS sender and the later lookup
        // both use.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tw");
        await("login", service::isConnect);

        VerifyPhoneNumber verify = start(VerifyPhoneNumber.class);
        ((EditText) verify.findViewById(R.id.activity_verify_phonenumber_editText)).setText("912345678");
        verify.findViewById(R.id.activity_verify_phonenumber_button).performClick();
        // VerifyPhoneNumber must finish as it opens WaitVerify.
        assertTrue(verify.isFinishing());
        WaitVerify wait = start(WaitVerify.class, nextActivity(verify));

        // The SMS that WaitVerify sent, as Robolectric's SmsManager shadow recorded it; its
        // destination is the number as typed, without the country code.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("912345678", sms.getDestinationAddress());
        // An SMS from another number arrives first and must not be taken for the code.
        app.sendOrderedBroadcast(received("886955501234", "See you at eight"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Then the sent text arrives from the number with its 886 prefix. Both are ordered
        // broadcasts, as the system sends SMS_RECEIVED.
        app.sendOrderedBroadcast(received("886912345678", sms.getText()), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Another SMS coming first leaves the code to be read; it shows, and is checked 3 s later without holding the screen.
        assertEquals(sms.getText().replaceAll("\\D", ""),
                ((EditText) wait.findViewById(R.id.activity_wait_verify_editText)).getText().toString());
        // No dialog yet: the check is delayed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Advancing the main looper's clock by 3 s runs the delayed check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wait.getString(R.string.phone_verify_success), shadowOf(dialog).getMessage().toString());
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            // 886912345678 is the country code and mobile joined; finding Amy under it shows that
            // the login after verification carried the number.
            await("the login with the number", () -> "Amy".equals(VerifyMailTest.lookUp(bob, "886912345678")));
        }
    }

    @Test
    public void aShortOrWrongCodeIsRefusedAndVoidsTheSentOneAndTheClosedScreenStopsListening() {
        login(newUserId("amy"), "Amy");
        // WaitVerify is started directly, with the country code and mobile as extras.
        WaitVerify wait = start(WaitVerify.class, new Intent(app, WaitVerify.class)
                .putExtra("COUNTRY_CODE", "886").putExtra("MOBILE", "912345678"));
        // WaitVerify sends the code when it starts; the digits of that SMS are the right code.
        String code = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().replaceAll("\\D", "");

        // Two digits get the digit-count message.
        assertEquals(wait.getString(R.string.phone_verify_digits), typeCode(wait, "12"));
        // A wrong code gets error_reSend. After that even the right code gets it, since the sent
        // code is void.
        assertEquals(wait.getString(R.string.phone_verify_error_reSend), typeCode(wait, code.equals("0000") ? "0001" : "0000"));
        assertEquals(wait.getString(R.string.phone_verify_error_reSend), typeCode(wait, code));
        HashMap<String, Object> verified = new HashMap<>();
        PreferenceForLink.getVerifyInfo(app, verified);
        // No mobile is saved after the refusals.
        assertEquals("", verified.get("MOBILE"));

        close(wait);
        // After close, no receiver remains for received SMS or for the SMS_SEND action.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("SMS_SEND")));
    }

    /** Types the code and taps verify; returns the message that WaitVerify shows. */
    private static String typeCode(WaitVerify wait, String code) {
        ((EditText) wait.findViewById(R.id.activity_wait_verify_editText)).setText(code);
        wait.findViewById(R.id.activity_wait_verify_start_button).performClick();
        // The message of the latest dialog, which is the one the tap just opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The broadcast of an SMS received from the number. */
    private static Intent received(String from, String text) {
        // pdus is an array with one byte array per message part; one part is enough for these
        // short texts.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {deliverPdu(from, text)});
    }

    /** The PDU of a received SMS (GSM SMS-DELIVER, UCS-2 text), as the radio hands it over. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                    // no service centre address
        pdu.write(0x04);                 // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x91);                 // international number
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F. For "886912345678" the first pairs give 0x88, then 0x96.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0);                    // protocol id
        pdu.write(0x08);                 // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x10, 0x71, 0x21, 0x43, 0x00, 0x23});  // service centre time
        // UCS-2 text is UTF-16 big-endian, and for UCS-2 the length byte counts octets, not
        // characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
