/*
 * Drives the log-sending screen end to end. A send with no description is refused with a toast. A
 * complete send finishes the screen and starts a chooser wrapping a mail intent, and a fresh
 * screen shows the sender from before. The mail's attachment is opened as a zip so its first entry
 * can be checked for the app's own log lines. The shadow of the application records started
 * activities, which is how the chooser is read without a mail app.
 */
package unique.packagename.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import unique.packagename.R;
import unique.packagename.util.LogCollectorInputActivity;

public class SendLogsTest extends FeatureTestSupport {

    @Test
    public void logsGoOutByMailWithTheDescriptionAndTheSenderIsRemembered() throws Exception {
        // setup() runs create, start and resume, so the form is laid out before its fields are
        // filled.
        LogCollectorInputActivity input = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.email)).setText("tester@example.com");
        input.findViewById(R.id.send_btn).performClick();
        // no description: the screen stays and says what is missing
        assertEquals(input.getString(R.string.log_input_error_msg), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the activity alive; isFinishing stays false until a send passes the
        // check.
        assertFalse(input.isFinishing());

        ((EditText) input.findViewById(R.id.description)).setText("No ringing on incoming calls");
        input.findViewById(R.id.send_btn).performClick();
        assertTrue(input.isFinishing());
        // getNextStartedActivity pops the intent the screen started; the chooser is the one
        // expected.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(input.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body joins the sender and the description with one blank line between them.
        assertEquals("tester@example.com\n\nNo ringing on incoming calls", mail.getStringExtra(Intent.EXTRA_TEXT));
        // the zip holds the app's own log, as logcat prints it
        ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Only the first zip entry is read, so the log has to be the first file in the archive.
        String log = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
        zip.close();
        assertTrue(log, log.contains("V/Vippie: Saved sender"));

        // A separate new activity shows the sender was kept in stored state, not only in the first
        // screen's field.
        LogCollectorInputActivity again = Robolectric.buildActivity(LogCollectorInputActivity.class).setup().get();
        assertEquals("tester@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
    }
}
