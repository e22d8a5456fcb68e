/*
 * Checks the two ways of leaving the account from the settings screen. Logging out sends a push
 * logout request, and deactivating removes the account on the server. Both must wipe the local
 * settings and make Main send the user to BeginActivity. A third test changes the server-side
 * password and checks that each action shows its error toast and that the account stays. Each test
 * opens SettingsActivity, taps a row with tapAndAnswer, answers its dialog, and then polls with
 * waitForAnswer until the screen finishes or a toast appears.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.api.ProviderApi;
import unique.packagename.AppTestSupport;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.registration.BeginActivity;

/** Job 33: log out (push logout round trip) and deactivate the account (remove.ashx), then the local wipe. */
public class AccountRemovalTest extends AppTestSupport {

    /**
     * Created in signedIn. Tests compare its login, password and push token with what the server
     * received.
     */
    private ProviderApi.Account account;

    @Before
    public void signedIn() {
        // as on a device: unbinding does not report a disconnection (SipManager closes again on one)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Clears the settings singleton before the account is saved locally.
        SettingsManagerImpl.clearInstance();
        account = api.addAccount("48221230033", "carol", "secret1");
        // Stores the login, password, country code "48" and display name "carol"; the fourth
        // argument is left empty.
        BaseRegistrationActivity.saveUserData(account.login, account.password, "48", "", "carol");
    }

    private static ActivityController<SettingsActivity> openSettings() {
        // setup() runs the activity through create, start and resume, so the preference list
        // exists before a row is tapped.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** Taps the row of the settings list and answers the question it asks with the given button. */
    private static void tapAndAnswer(SettingsActivity settings, String key, int button) {
        // Reset so that getLatestAlertDialog returns only the dialog opened by this tap, not one
        // left from an earlier tap in the same test.
        ShadowAlertDialog.reset();
        Preference row = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        // Finds the row by identity in the adapter and clicks it as the ListView would. A key not
        // in the list clicks nothing, and the assertNotNull below then fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == row) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(question);
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        question.getButton(button).performClick();
        idle();
    }

    /** Runs the main looper until the screen closes or shows a toast, at most 3 s. */
    private static void waitForAnswer(ActivityController<SettingsActivity> settings) throws Exception {
        // 100 rounds of a 30 ms sleep plus idle, about 3 s. On timeout it returns without failing,
        // so the caller's own assertions report the outcome.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(30);
            idle();
            // Either outcome ends the wait: the screen finishing on success, or a toast on
            // refusal.
            if (settings.get().isFinishing() || ShadowToast.getTextOfLatestToast() != null) {
                return;
            }
        }
    }

    private static void assertWipedAndBackAtTheStart() {
        // Clears the cached instance so the checks below read settings loaded again, not the
        // in-memory copy.
        SettingsManagerImpl.clearInstance();
        assertEquals("", VippieApplication.getSettings().getLogin());
        assertFalse(VippieApplication.getSettings().isAccountActive());
        // With no account left, Main must start BeginActivity as its next activity.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(BeginActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingOutClearsThePushIdOnTheServerAndWipesTheDevice() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        tapAndAnswer(settings.get(), "settings_logout_acount", DialogInterface.BUTTON_POSITIVE);
        waitForAnswer(settings);

        assertTrue(settings.get().isFinishing());
        // The last request to /pn.ashx must carry the login in its l parameter.
        ProviderApi.Request logout = api.lastRequest("/pn.ashx");
        assertEquals(account.login, logout.param("l"));
        assertEquals("NULL", account.pushToken);
        assertWipedAndBackAtTheStart();
    }

    @Test
    public void deactivatingRemovesTheAccountOnTheServerAndWipesTheDevice() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        tapAndAnswer(settings.get(), "settings_deactivate_acount", DialogInterface.BUTTON_POSITIVE);
        waitForAnswer(settings);

        assertTrue(settings.get().isFinishing());
        // Deactivation sends the stored password as p, and afterwards the server has no account
        // under that login.
        assertEquals(account.password, api.lastRequest("/remove.ashx").param("p"));
        assertNull(api.account(account.login));
        assertWipedAndBackAtTheStart();
    }

    @Test
    public void aRefusalKeepsTheAccountAndSaysSo() throws Exception {
        // The server's password no longer matches the stored one, so both requests below are
        // expected to fail.
        account.password = "changed-elsewhere";
        ActivityController<SettingsActivity> settings = openSettings();
        tapAndAnswer(settings.get(), "settings_deactivate_acount", DialogInterface.BUTTON_POSITIVE);
        waitForAnswer(settings);
        assertEquals(settings.get().getString(R.string.error_deactivating), ShadowToast.getTextOfLatestToast());

        // Without this reset, the refusal toast above would end the next waitForAnswer at once.
        ShadowToast.reset();
        tapAndAnswer(settings.get(), "settings_logout_acount", DialogInterface.BUTTON_POSITIVE);
        waitForAnswer(settings);
        assertEquals(settings.get().getString(R.string.settings_logout_abort_msg), ShadowToast.getTextOfLatestToast());

        // Declining sends nothing, so no waiting is needed; the screen stays open and the account
        // stays stored.
        tapAndAnswer(settings.get(), "settings_deactivate_acount", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.get().isFinishing());
        assertEquals(account.login, VippieApplication.getSettings().getLogin());
        assertTrue(VippieApplication.getSettings().isAccountActive());
    }
}
