/*
 * Follows a user who never receives the code. The first tap on the never-get link offers a voice
 * call. Once that call's countdown has run out, a second tap opens a feedback form, and its e-mail
 * is sent to nc.ashx with the number and the platform. The SMS state is held pending, so no code
 * arrives in between.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.registration.fragment.RegistrationActivity;

/** Job 7: "never got the code": a voice call first, then the feedback form (nc.ashx). */
public class NoCodeFeedbackTest extends RegistrationTestSupport {

    @Test
    public void afterTheVoiceCallTheUserCanReportTheMissingCode() {
        RegistrationActivity activity = openRegistration(false);
        NumberRegistrationFragment page = requestCode(activity, "601234567");
        api.setSmsState("48601234567", 1); // still pending

        tap(page, R.id.registration_never_get);
        confirmDialog(); // "call me with the code"
        waitForToast(text(R.string.registration_callback_started));
        // Advancing the looper clock runs delayed countdown tasks that waitFor never reaches,
        // since it idles without moving the clock.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS); // the countdown runs out
        waitForShown(page, R.id.registration_never_get);

        tap(page, R.id.registration_never_get);
        confirmDialog(); // the call was used already: the feedback form opens
        EditText email = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.registration_dialog_nocode_email);
        assertNotNull("feedback form", email);
        email.setText("me@example.org");
        confirmDialog();

        ProviderApi.Request sent = request("/nc.ashx", 1);
        assertEquals("48601234567", sent.param("pn"));
        assertEquals("me@example.org", sent.param("em"));
        assertEquals("and", sent.param("os"));
        waitForToast(text(R.string.registration_we_will_get));
        // Two register.ashx calls are expected: the code request and the voice-call request. The
        // feedback form adds none.
        assertEquals(2, count("/register.ashx"));
    }
}
