/*
 * Tests registering by phone number. With the SIM's own number set, the page pre-fills the
 * national part. The code request and the code check both go to register.ashx. The code can arrive
 * as an SMS broadcast, be read from the inbox after the screen comes back, or be replaced by a
 * voice call when delivery fails. Other tests cover a wrong code, a rejected number remembered
 * between tries and a number typed with spaces. receiveSms and pack build an SMS-DELIVER PDU in
 * the standard format for the app's own receiver to parse.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.api.ProviderApi;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.registration.fragment.RegistrationActivity;
import unique.packagename.sms.SmsReceiver;

/** Job 5: register a number with the code the server sends by SMS (or reads out in a call). */
public class NumberRegistrationTest extends RegistrationTestSupport {

    @Test
    public void smsCodeReceivedIsFilledInAndActivatesTheNumber() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With a +48 line number and the SIM country set before each test, the page shows only the
        // national part.
        Shadows.shadowOf(tm).setLine1Number("+48601234567");
        final RegistrationActivity activity = openRegistration(false);
        NumberRegistrationFragment page = page(activity, NumberRegistrationFragment.class);
        assertEquals("601234567", field(page, R.id.registration_phone_number_value));

        tap(page, R.id.registration_register_button);
        assertEquals("+48 601234567", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.registration_dialog_sms_number)).getText().toString());
        // Confirming the number dialog sends the first register.ashx request with code -1; the
        // later code check sends the real code in the same parameter.
        confirmDialog();
        ProviderApi.Request step1 = request("/register.ashx", 1);
        assertEquals("-1", step1.param("code"));
        assertEquals("48601234567", step1.param("pn"));
        waitForShown(page, R.id.verification_code_section);

        String code = api.smsCode("48601234567");
        // The app's receiver parses this broadcast; the code lands in the field and a toast
        // confirms it, with no typing.
        receiveSms("Vippie", "Your activation code: " + code);
        assertEquals(code, field(page, R.id.verification_code_value));
        assertEquals(text(R.string.account_activation_sms_received), toast());

        tap(page, R.id.registration_send_code_button);
        waitFor("dialer", new Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        ProviderApi.Request step2 = api.lastRequest("/register.ashx");
        assertEquals(code, step2.param("code"));
        ProviderApi.Account account = api.account("48601234567");
        assertTrue(account.activated);
        assertEquals(account.login, VippieApplication.getSettings().getLogin());
        // The saved password is the one the app itself sent as p together with the code.
        assertEquals(step2.param("p"), VippieApplication.getSettings().getPassword());
        assertEquals(text(R.string.registration_activated_account), toast());
        assertEquals(DialerTabsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aCodeThatCameWhileAwayIsTakenFromTheInbox() {
        NumberRegistrationFragment page = requestCode(openRegistration(false), "607888999");
        // Sends the screen to the background before the code exists anywhere but the inbox, so
        // only the return path can pick it up.
        screen.pause().stop();
        final MatrixCursor inbox = new MatrixCursor(new String[] {"address", "body"});
        // The row's address comes from the receiver's sender constant, so the test follows
        // whatever that value is.
        inbox.addRow(new Object[] {SmsReceiver.senderSuffix, "Your activation code: " + api.smsCode("48607888999")});
        // Every query to the sms authority returns this one cursor, whatever the URI, projection
        // or selection; the other operations do nothing.
        ShadowContentResolver.registerProviderInternal("sms", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return inbox; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The code is checked only after the return through restart and resume, the path this test
        // is about.
        screen.restart().resume();
        assertEquals(api.smsCode("48607888999"), field(page, R.id.verification_code_value));
    }

    @Test
    public void failedSmsOffersAVoiceCallAndAWrongCodeIsRefused() {
        RegistrationActivity activity = openRegistration(false);
        NumberRegistrationFragment page = requestCode(activity, "601234567");
        // Changes the delivery state the API reports for this number; advancing the clock then
        // lets the delayed first check run.
        api.setSmsState("48601234567", 4);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the first delivery check
        request("/ds.ashx", 1);
        waitFor("voice call offer", new Condition() {
            public boolean holds() {
                return ShadowDialog.getLatestDialog().findViewById(R.id.registration_dialog_callback_number) != null;
            }
        });
        confirmDialog();
        // Accepting the offer sends a second register.ashx request with code -2, and the countdown
        // starts.
        assertEquals("-2", request("/register.ashx", 2).param("code"));
        waitForToast(text(R.string.registration_callback_started));
        assertTrue("countdown", shown(page, R.id.registration_countdown));

        String code = api.smsCode("48601234567");
        // Picks a code that must differ from the real one: 1111, or 2222 when the real code is
        // 1111.
        type(page, R.id.verification_code_value, "1111".equals(code) ? "2222" : "1111");
        tap(page, R.id.registration_send_code_button);
        waitForToast(text(R.string.registration_wrong_authorisation_code));
        assertTrue(shown(page, R.id.registration_code_sent));
        // The account may not exist yet, so a null account counts as not activated.
        assertFalse(api.account("48601234567") != null && api.account("48601234567").activated);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWrongNumberIsRememberedAndNotSentAgain() {
        RegistrationActivity activity = openRegistration(false);
        NumberRegistrationFragment page = page(activity, NumberRegistrationFragment.class);
        // The same invalid number twice: the first try reaches the server and is refused, and the
        // second must be refused from what the page remembers.
        for (int attempt = 0; attempt < 2; attempt++) {
            type(page, R.id.registration_phone_number_value, "12345");
            tap(page, R.id.registration_register_button);
            confirmDialog();
            waitForToast(text(R.string.registration_wrong_number));
            // Clearing the toasts means the second waitForToast needs a new toast, not the first
            // one.
            ShadowToast.reset();
        }
        // One request for two tries shows the second try was stopped on the device.
        assertEquals(1, count("/register.ashx"));
        assertTrue("still on the number step", shown(page, R.id.registration_register_button));
    }

    @Test
    public void aNumberTypedWithSpacesIsOfferedForConfirmation() {
        NumberRegistrationFragment page = page(openRegistration(false), NumberRegistrationFragment.class);
        type(page, R.id.registration_phone_number_value, "+1 212 555 0100");
        tap(page, R.id.registration_register_button);
        // Spaces and a leading + do not stop the number; the confirmation dialog opens.
        assertTrue(latestDialogShows(R.id.registration_dialog_sms_number));
    }

    /** An SMS_RECEIVED broadcast carrying one SMS-DELIVER PDU from an alphanumeric sender. */
    static void receiveSms(String sender, String body) {
        // Layout: SMSC length, first octet, address length, address type, packed sender, PID, DCS,
        // seven-byte timestamp, user-data length, packed text. The 10 in the array size covers
        // PID, DCS, the timestamp and the length byte.
        byte[] from = pack(sender);
        byte[] text = pack(body);
        byte[] pdu = new byte[4 + from.length + 10 + text.length];
        int i = 0;
        pdu[i++] = 0; // no SMSC
        pdu[i++] = 0x04; // SMS-DELIVER
        // The address length counts 4-bit semi-octets of the packed sender, rounded up. For a
        // six-character sender, 6 × 7 = 42 bits is 10 semi-octets with 2 bits left over, so 11.
        pdu[i++] = (byte) (sender.length() * 7 / 4 + (sender.length() * 7 % 4 == 0 ? 0 : 1));
        pdu[i++] = (byte) 0xD0; // alphanumeric address
        System.arraycopy(from, 0, pdu, i, from.length);
        // The two skipped bytes keep the array's initial zero.
        i += from.length + 2; // PID, DCS 0 (GSM 7-bit)
        byte[] stamp = {0x41, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        System.arraycopy(stamp, 0, pdu, i, stamp.length);
        i += stamp.length;
        // For 7-bit text the length is the character count, not the packed byte count.
        pdu[i++] = (byte) body.length();
        System.arraycopy(text, 0, pdu, i, text.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra holds one byte array per message part; here there is a single part.
        sms.putExtra("pdus", new Object[] {pdu});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Runs the receiver and whatever it posts before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** GSM 7-bit packing (letters, digits, space and ':' have their ASCII values there). */
    private static byte[] pack(String s) {
        // Rounds bits up to whole bytes: 6 characters need 42 bits, so (42 + 7) / 8 = 6 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int k = 0; k < s.length(); k++) {
            int bit = k * 7;
            int c = s.charAt(k) & 0x7F;
            // Places the septet at its bit offset in its byte; bits shifted past bit 7 are dropped
            // by the byte cast and written to the next byte below.
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A septet that starts at bit offset 2 or more crosses into the next byte. At k = 1
            // the offset is 7, so one bit goes into byte 0 and the other six, c >> 1, into byte 1.
            // The length check keeps the last septet from writing past the array.
            if (bit % 8 > 1 && bit / 8 + 1 < out.length) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }
}
