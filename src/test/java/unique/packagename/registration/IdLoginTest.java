/*
 * Covers signing in with an account ID and password on the log-in tab. The first test types an ID,
 * expects the password row to appear, and submits. It then checks the authorize.ashx parameters,
 * the toast, the saved credentials and the hand-off to the dialer. The second starts the screen
 * with the ID and password extras that a finished sign-up passes on, and expects the password row
 * at once. The third takes one screen through a wrong password, an unactivated account and an ID
 * refused before any request, checking each time that the screen stays open and the account stays
 * inactive.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.api.ProviderApi;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.account.IdLoginFragment;
import unique.packagename.registration.fragment.RegistrationActivity;

/** Job 3: log in with an ID and password (authorize.ashx). */
public class IdLoginTest extends RegistrationTestSupport {

    @Test
    public void loginWithIdSavesTheAccountAndOpensTheDialer() {
        ProviderApi.Account account = api.addAccount(null, "alice01", "secret1");
        final RegistrationActivity activity = openRegistration(true);
        IdLoginFragment login = page(activity, IdLoginFragment.class);
        // Before anything is typed the password row is hidden; it appears only once the field
        // holds an ID.
        assertFalse(shown(login, R.id.login_password));
        type(login, R.id.registration_user_login, "alice01");
        assertTrue("an ID asks for the password", shown(login, R.id.login_password));
        type(login, R.id.registration_vippie_pass_value, "secret1");
        tap(login, R.id.registration_vippie_pass_button);

        // The activity finishing marks a successful log-in; the intent checked below is the one it
        // started on the way out.
        waitFor("dialer", new Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        ProviderApi.Request sent = api.lastRequest("/authorize.ashx");
        assertEquals("alice01", sent.param("un"));
        assertEquals("secret1", sent.param("up"));
        assertEquals(DialerTabsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(text(R.string.registration_logged_in), toast());
        assertEquals(account.login, VippieApplication.getSettings().getLogin());
        assertEquals(account.password, VippieApplication.getSettings().getPassword());
        assertTrue(VippieApplication.getSettings().isAccountActive());
    }

    @Test
    public void anIdHandedOverFromSignUpAsksForItsPassword() {
        Intent fromSignUp = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra("user_id", "carol77").putExtra("user_password", "secret3");
        IdLoginFragment login = page(start(fromSignUp), IdLoginFragment.class);
        assertTrue(shown(login, R.id.login_password));
    }

    @Test
    public void serverRefusalsShowTheirMessagesAndKeepTheScreen() {
        api.addAccount(null, "alice01", "secret1");
        // With the right credentials, the only refusal left for this account is that it is not
        // activated.
        api.account("alice01").activated = false;
        api.addAccount(null, "bobby02", "secret2");
        RegistrationActivity activity = openRegistration(true);
        IdLoginFragment login = page(activity, IdLoginFragment.class);

        type(login, R.id.registration_user_login, "bobby02");
        type(login, R.id.registration_vippie_pass_value, "wrong00");
        tap(login, R.id.registration_vippie_pass_button);
        waitForToast(text(R.string.registration_wrong_user_pass));

        type(login, R.id.registration_user_login, "alice01");
        type(login, R.id.registration_vippie_pass_value, "secret1");
        tap(login, R.id.registration_vippie_pass_button);
        waitForToast(text(R.string.registration_not_activated));

        // Only the login is retyped, so the password field still holds the previous value. This ID
        // is rejected on the device: the count below stays at the two earlier requests, and the
        // message sits on the field as an error.
        type(login, R.id.registration_user_login, "9lives");
        tap(login, R.id.registration_vippie_pass_button);
        assertEquals(2, count("/authorize.ashx"));
        assertEquals(text(R.string.registration_username_incorect),
                ((TextView) login.getView().findViewById(R.id.registration_user_login)).getError().toString());
        assertFalse(activity.isFinishing());
        assertFalse(VippieApplication.getSettings().isAccountActive());
    }
}
