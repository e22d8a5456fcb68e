/*
 * Covers signing in by phone number on the log-in tab. Typing only digits keeps the password row
 * hidden, and the first tap sends register.ashx with code 0, the country code and the full number.
 * For an account with a password, the screen then shows the password row, and the second tap goes
 * through authorize.ashx with the full number as the user name. When the API already lists this
 * device's hardware ID for the number, the first request alone logs the user in and no authorize
 * call follows.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.api.ProviderApi;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.account.IdLoginFragment;
import unique.packagename.registration.fragment.RegistrationActivity;

/** Job 4: log in with a phone number (register.ashx code 0; 427 asks for the password). */
public class PhoneLoginTest extends RegistrationTestSupport {

    @Test
    public void numberWithWebPasswordIsAskedForItThenLogsIn() {
        // The account has a number and a password but no user name.
        ProviderApi.Account account = api.addAccount("48601234567", null, "secret1");
        final RegistrationActivity activity = openRegistration(true);
        IdLoginFragment login = page(activity, IdLoginFragment.class);
        type(login, R.id.registration_user_login, "601234567");
        assertFalse("digits only: no password row", shown(login, R.id.login_password));
        tap(login, R.id.registration_vippie_pass_button);

        ProviderApi.Request first = request("/register.ashx", 1);
        assertEquals("0", first.param("code"));
        assertEquals("48", first.param("cc"));
        assertEquals("48601234567", first.param("pn"));
        // The page is looked up again on each check rather than through the login reference.
        waitFor("password row", new Condition() {
            public boolean holds() {
                return shown(page(activity, IdLoginFragment.class), R.id.login_password);
            }
        });
        // The country prefix field shows +48, matching the cc sent above.
        assertEquals("+48", ((android.widget.TextView) login.getView()
                .findViewById(R.id.registration_country_code_value)).getText().toString());

        type(login, R.id.registration_vippie_pass_value, "secret1");
        tap(login, R.id.registration_vippie_pass_button);
        waitFor("dialer", new Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        assertEquals("48601234567", api.lastRequest("/authorize.ashx").param("un"));
        assertEquals(DialerTabsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(account.login, VippieApplication.getSettings().getLogin());
        // The full number is also stored as the registration user name in the settings.
        assertEquals("48601234567", VippieApplication.getSettings().getSettingsManager()
                .get("settings_key_registration_username").getValue());
    }

    @Test
    public void numberKnownOnThisDeviceLogsInWithoutPassword() {
        ProviderApi.Account account = api.addAccount("48601234567", null, "secret1");
        // Adds this device's hardware ID to the account, which is what lets the code 0 request log
        // in without a password.
        account.devices.add(DeviceIdentifier.getHardwareId(RuntimeEnvironment.getApplication()));
        final RegistrationActivity activity = openRegistration(true);
        IdLoginFragment login = page(activity, IdLoginFragment.class);
        type(login, R.id.registration_user_login, "601234567");
        tap(login, R.id.registration_vippie_pass_button);

        waitFor("dialer", new Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        // No authorize.ashx call was made, yet the password asserted below still reached the
        // settings.
        assertEquals(0, count("/authorize.ashx"));
        assertEquals(text(R.string.registration_logged_in), toast());
        assertEquals(account.password, VippieApplication.getSettings().getPassword());
        assertTrue(VippieApplication.getSettings().isAccountActive());
    }
}
