/*
 * Checks the app's own settings store, kept in a private file named vippie_settings, across
 * simulated restarts. restarted clears the singleton and builds it again, so each read goes
 * through what was saved. The tests cover reading back a saved login, which typed writes the store
 * refuses, and the rule that values last only after save. They also cover export to and import
 * from shared preferences, a first start that takes the shared preferences when the file is
 * missing, and resetAll.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.AppTestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.registration.BaseRegistrationActivity;

public class SettingsStoreTest extends AppTestSupport {

    /**
     * Used for the private settings file and the default shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() {
        SettingsManagerImpl.clearInstance();
    }

    /** What the next start of the app reads back from the private file. */
    private static SettingsManagerImpl restarted() {
        SettingsManagerImpl.clearInstance();
        return SettingsManagerImpl.getInstance();
    }

    private byte[] readAll(String file) throws Exception {
        InputStream in = context.openFileInput(file);
        // The buffer is sized from available() and filled with a single read.
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();
        return data;
    }

    @Test
    public void aLoginIsReadBackAsLoginAndPasswordAfterARestart() {
        // The password holds '=' characters, the same sign the appended lines in the next test put
        // between name and value, and it must come back whole.
        BaseRegistrationActivity.saveUserData("4100007", "pw=with=equals", "48", "", "Łucja");
        SettingsManagerImpl settings = restarted();
        assertEquals("4100007", settings.getLogin());
        assertEquals("pw=with=equals", settings.getPassword());
        assertTrue(settings.isAccountActive());
        // The country code comes back through getUserAgent.
        assertEquals("48", settings.getUserAgent());
        assertEquals("Łucja", settings.getDisplayName());
    }

    @Test
    public void typesUnknownNamesAndNonPersistedSettings() throws Exception {
        VippieApplication.getSettings().setLogSenderEmail("logs@mail.example");
        // Appends an unknown name and a line with an empty name. After a restart and save, the
        // unknown name must not be written back.
        context.openFileOutput("vippie_settings", Context.MODE_APPEND).write("no_such_setting=1\n=x\n".getBytes());
        SettingsManager store = VippieApplication.getSettings().getSettingsManager();
        // These writes are refused: a string for settings_key_registered, an int for the port, and
        // any write to an unknown name. The port is accepted only as a string.
        assertFalse(store.setString("settings_key_registered", "true"));
        assertFalse(store.setInt("settings_key_sip_port", 5070));
        assertFalse(store.setBoolean("no_such_setting", true));
        assertTrue(store.setString("settings_key_sip_port", "5070"));

        SettingsManagerImpl settings = restarted();
        assertEquals(5060, settings.getPort()); // set without save: not kept
        settings.getSettingsManager().save();
        assertFalse(new String(readAll("vippie_settings")).contains("no_such_setting"));
        assertEquals("logs@mail.example", settings.getLogSenderEmail());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Export writes the port as the string "5060" and leaves out the log sender email key.
        settings.getSettingsManager().exportTo(preferences);
        assertFalse(preferences.contains("settings_key_log_sender_email"));
        assertEquals("5060", preferences.getString("settings_key_sip_port", null));

        // a key missing from the preferences takes its default; the file is left to save
        preferences.edit().clear().putString("settings_key_sip_port", "5090").commit();
        // Set false in memory; importing takes the default for it, which is true, because the key
        // is missing from the preferences.
        settings.getSettingsManager().get("settings_key_keytones").set(false);
        settings.getSettingsManager().importFrom(preferences);
        assertEquals(5090, settings.getPort());
        assertTrue(settings.isKeyTonesEnabled());
        // Import does not save, so a restart reads the port as 5060 again.
        assertEquals(5060, restarted().getPort());
    }

    @Test
    public void theFirstStartTakesTheSharedPreferencesAndResetAllRestoresDefaults() {
        // Seeds the preferences and deletes the file, so this start can read only the preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("settings_key_user_name", "4100008").putBoolean("settings_key_registered", true).commit();
        context.deleteFile("vippie_settings");
        SettingsManagerImpl settings = restarted();
        assertEquals("4100008", settings.getLogin());
        assertTrue(settings.isAccountActive());

        // resetAll alone is not enough; after save, a restart shows an empty login and an inactive
        // account.
        settings.getSettingsManager().resetAll();
        settings.getSettingsManager().save();
        assertEquals("", restarted().getLogin());
        assertFalse(restarted().isAccountActive());
    }
}
