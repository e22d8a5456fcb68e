/*
 * Tests the e-mail sign-up path. It is reached from the number page's use-email link and runs as a
 * two-step form: e-mail first, then ID and password twice. The first test follows a new ID from
 * the register.ashx request through the activation dialog into a log-in screen pre-filled from the
 * sign-up. It then delivers the activation link to that running screen and logs in. The second
 * test checks what the form refuses before sending and what the server refuses, counting requests
 * to tell the two apart. The fill helper takes the form back to its first step when needed, so one
 * form can be reused.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.api.ProviderApi;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.registration.account.IdLoginFragment;
import unique.packagename.registration.account.RegistrationIdFragment;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.registration.fragment.RegistrationActivity;

/** Job 6: register a new ID with an e-mail address, activate it from the e-mailed link, log in. */
public class IdRegistrationTest extends RegistrationTestSupport {

    @Test
    public void newIdIsActivatedFromTheLinkThenLogsIn() {
        RegistrationActivity signUp = openRegistration(false);
        tap(page(signUp, NumberRegistrationFragment.class), R.id.registration_use_email);
        RegistrationIdFragment form = page(signUp, RegistrationIdFragment.class);
        type(form, R.id.registration_vippie_email_value, "carol@example.org");
        tap(form, R.id.registration_vippie_next);
        // The ID and password fields appear only after a valid e-mail moves the form to its second
        // step.
        assertTrue("step 2", shown(form, R.id.registration_user_login_row));
        type(form, R.id.registration_user_login, "carol77");
        type(form, R.id.registration_vippie_pass_value, "secret3");
        type(form, R.id.registration_vippie_pass_value_conf, "secret3");
        tap(form, R.id.registration_vippie_button);

        ProviderApi.Request sent = request("/register.ashx", 1);
        assertEquals("-3", sent.param("code"));
        assertEquals("carol@example.org", sent.param("em"));
        // Right after sign-up the account exists but is not activated; the link below is what
        // activates it.
        assertFalse(api.account("carol77").activated);
        waitFor("activation dialog", new Condition() {
            public boolean holds() {
                return latestDialogShows(R.id.registration_dialog_go);
            }
        });
        confirmDialog();
        // Confirming the dialog starts a new registration screen for logging in, with the chosen
        // ID as an extra.
        Intent toLogin = nextStarted(signUp);
        assertEquals("carol77", toLogin.getStringExtra("user_id"));

        // The log-in screen is built from a controller kept here, so the activation link can later
        // go to this same instance.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, toLogin).setup();
        final RegistrationActivity login = controller.get();
        IdLoginFragment loginPage = page(login, IdLoginFragment.class);
        assertEquals("secret3", field(loginPage, R.id.registration_vippie_pass_value));

        // Builds the link from the code the API issued for this ID, then checks that the manifest
        // routes such a link to the registration screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("unique.packagename://activate?code="
                + api.emailActivationCode("carol77")));
        assertEquals(RegistrationActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // newIntent hands the link to the activity that is already running, and pause then resume
        // take it through the lifecycle the platform uses when a link reaches an open activity.
        controller.newIntent(link).pause().resume();
        waitForToast(text(R.string.registration_activated_with_link));
        assertTrue(api.account("carol77").activated);

        // Only the log-in button is tapped: the ID and password came with the hand-off, so the
        // request below must carry carol77.
        tap(loginPage, R.id.registration_vippie_pass_button);
        waitFor("dialer", new Condition() {
            public boolean holds() {
                return login.isFinishing();
            }
        });
        assertEquals("carol77", api.lastRequest("/authorize.ashx").param("un"));
        assertEquals(DialerTabsActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void takenIdAndEmailAreReportedAndBadFormsAreNotSent() {
        api.addAccount(null, "carol77", "secret3").email = "carol@example.org";
        RegistrationActivity signUp = openRegistration(false);
        tap(page(signUp, NumberRegistrationFragment.class), R.id.registration_use_email);
        RegistrationIdFragment form = page(signUp, RegistrationIdFragment.class);
        // An address without an @ is refused on the device, and the form stays on step one.
        type(form, R.id.registration_vippie_email_value, "not-an-address");
        tap(form, R.id.registration_vippie_next);
        assertFalse("still step 1", shown(form, R.id.registration_user_login_row));

        fill(form, "dan@example.org", "carol77", "secret3", "secret4");
        // A password mismatch is caught on the tap itself, so the toast is already there and
        // nothing was sent.
        assertEquals(text(R.string.registration_password_not_match), toast());
        assertEquals(0, count("/register.ashx"));

        // From here both forms are valid, so each refusal comes from the server: first the taken
        // ID, then the taken e-mail, two requests in all.
        fill(form, "dan@example.org", "carol77", "secret3", "secret3");
        // The expected text is the string resource formatted with the app name as its argument.
        waitForToast(RuntimeEnvironment.getApplication().getString(R.string.registration_used_vippie_id, text(R.string.app_name)));
        fill(form, "carol@example.org", "dan12345", "secret3", "secret3");
        waitForToast(text(R.string.registration_used_email));
        assertEquals(2, count("/register.ashx"));
    }

    private static void fill(RegistrationIdFragment form, String email, String id, String password, String again) {
        // On step two the back button is visible; tapping it returns to step one, so each call
        // starts from the e-mail field whatever step the last call left.
        if (shown(form, R.id.registration_back_button)) {
            tap(form, R.id.registration_back_button);
        }
        type(form, R.id.registration_vippie_email_value, email);
        tap(form, R.id.registration_vippie_next);
        type(form, R.id.registration_user_login, id);
        type(form, R.id.registration_vippie_pass_value, password);
        type(form, R.id.registration_vippie_pass_value_conf, again);
        tap(form, R.id.registration_vippie_button);
    }
}
