/*
 * Opens SettingsActivity over a registered account and checks which changes lead to a new SIP
 * registration when the screen pauses. A listener added in countRegistrations counts each
 * registration result with code 200. registeredAgain waits until that count reaches a target and
 * the SIP manager reports it is registered. A keytone or codec change must re-register once, on
 * the first pause only. A transport change needs start() again, and turning push off must not
 * re-register. The last test also checks that the STUN server and ringtone rows are enabled only
 * when their switches allow it.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.jalvatra.sip.ISipManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipTestSupport;

/** Job 32: the settings screen over the settings store, codecs and re-registration. */
public class SettingsScreenTest extends SipTestSupport {

    /**
     * A one-element array so the anonymous listener can increase a count the test reads.
     */
    private final int[] registrations = new int[1];

    @Before
    public void countRegistrations() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        SettingsManagerImpl.clearInstance();
        // Added before each test registers, so registerAccount itself counts as the first
        // registration; the first test asserts exactly 1.
        VippieApplication.getSipManager().addListener(new ISipManager.SipManagerListener() {
            public void onReady(ISipManager manager) {
            }

            public void onOpen(ISipManager manager) {
            }

            public void onClose(ISipManager manager) {
            }

            public void onRegistrationStarted(ISipManager manager) {
            }

            public void onRegistrationResult(ISipManager manager, int code, int expires, String reason) {
                // Only successful results are counted; any other code is ignored.
                if (code == 200) {
                    registrations[0]++;
                }
            }
        });
    }

    /**
     * Returns waitFor's result, so the negative checks that expect false wait out waitFor's full
     * timeout.
     */
    private boolean registeredAgain(final int times) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                // Needs both the count and the manager's current registered state to hold at once.
                return registrations[0] >= times && VippieApplication.getSipManager().isRegistered();
            }
        });
    }

    private ActivityController<SettingsActivity> openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** A tap on a row of the list or of one of its sub-screens. */
    private static void tap(SettingsActivity settings, String key) {
        // Clicks the preference itself instead of going through the list view, so rows on
        // sub-screens can be tapped without opening those screens.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    @Test
    public void aChangedSettingIsSavedAndTheAccountRegistersAgain() throws Exception {
        registerAccount("4100021");
        assertEquals(1, registrations[0]);
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        assertTrue(screenText(settings).contains("Version\n" + VippieApplication.getAppVersion()));
        assertEquals("Log out of Phone", settings.findPreference("settings_logout_acount").getSummary());
        assertTrue(((CheckBoxPreference) settings.findPreference("settings_key_keytones")).isChecked());

        // Turns keytones from on to off through the screen. The codec is turned off by writing
        // straight to the shared preferences.
        tap(settings, "settings_key_keytones");
        settings.getPreferenceScreen().getSharedPreferences().edit().putBoolean("settings_key_AMR_8000_1", false).commit();
        // The pause of the screen is what must trigger the second registration.
        controller.pause().stop();
        assertTrue(registeredAgain(2));
        assertTrue("codec turned off", logged("AMR/8000/1 - priority: 0"));
        // Reloads the settings to confirm that keytones off was saved and that the login was kept.
        SettingsManagerImpl.clearInstance();
        assertFalse(VippieApplication.getSettings().isKeyTonesEnabled());
        assertEquals("4100021", VippieApplication.getSettings().getLogin());
    }

    @Test
    public void aChangeRegistersAgainOnlyOnTheFirstPause() throws Exception {
        registerAccount("4100024");
        ActivityController<SettingsActivity> controller = openSettings();
        tap(controller.get(), "settings_key_keytones");
        controller.pause();
        assertTrue(registeredAgain(2));
        // A second pause with no new change must not register again, so the count stays at 2.
        controller.resume().pause();
        assertFalse(registeredAgain(3));
    }

    @Test
    public void aTransportChangeRestartsTheStackAndRegistersOverTheNewTransport() throws Exception {
        registerAccount("4100022");
        // The mode read after registration is 2; the screen then sets the list value to "0".
        assertEquals(2, VippieApplication.getSettings().getTransportMode());
        ActivityController<SettingsActivity> controller = openSettings();
        ((ListPreference) controller.get().findPreference("settings_key_transport")).setValue("0");
        controller.pause().stop();
        idle(); // the service gets the stop broadcast before the new start, as on a device
        // Brings the stack up again, and the count can reach 2 only after this.
        start();
        assertTrue(registeredAgain(2));
        assertEquals(0, VippieApplication.getSettings().getTransportMode());
    }

    @Test
    public void pushAloneDoesNotReRegisterAndSwitchesEnableTheirFields() throws Exception {
        registerAccount("4100023");
        ActivityController<SettingsActivity> controller = openSettings();
        // Turns push notifications off, which the assertion below confirms.
        tap(controller.get(), "settings_key_push_notifications");
        controller.pause().stop();
        assertFalse(registeredAgain(2));
        assertFalse(VippieApplication.getSettings().getPushNotificationsEnabled());
        List<Intent> started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The most recent started service intent must be the C2DM UNREGISTER action.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", started.get(started.size() - 1).getAction());

        // A new screen, so the enabled states come from the stored values.
        SettingsActivity settings = openSettings().get();
        ListPreference stunMode = (ListPreference) settings.findPreference("settings_key_stun_mode");
        assertFalse(settings.findPreference("settings_key_stun_server").isEnabled());
        // The STUN server row is editable with mode "2" and not with "0".
        stunMode.setValue("2");
        assertTrue(settings.findPreference("settings_key_stun_server").isEnabled());
        stunMode.setValue("0");
        assertFalse(settings.findPreference("settings_key_stun_server").isEnabled());

        assertFalse(settings.findPreference("settings_key_ringtone").isEnabled());
        // Tapping this switch enables the ringtone row, while the SMS ringtone row stays disabled.
        tap(settings, "settings_use_vippie_ringtone");
        assertTrue(settings.findPreference("settings_key_ringtone").isEnabled());
        assertFalse(settings.findPreference("settings_sms_key_ringtone").isEnabled());
    }
}
