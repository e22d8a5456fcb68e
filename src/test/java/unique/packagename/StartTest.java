/*
 * Drives Main with the launcher intent under Robolectric and checks which screen it starts from
 * the saved settings. With nothing registered it starts the begin screen, after a saved
 * registration the intro, and once the intro flag is also saved the dialer tabs. Each launch
 * builds a fresh Main and reads the intent it started. show then opens that screen, runs the
 * looper and returns its visible text.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import unique.packagename.registration.BeginActivity;
import unique.packagename.registration.intro.Intro;
import unique.packagename.settings.SettingsManager;
import unique.packagename.settings.SettingsManagerImpl;

/** The launcher intent under Robolectric: where Main routes, and what each screen shows. */
public class StartTest extends AppTestSupport {

    @Before
    public void freshSettings() {
        // Dropping the settings instance before each test keeps flags saved by one test from
        // routing the next.
        SettingsManagerImpl.clearInstance();
    }

    @Test
    public void launcherOpensTheBeginScreenWhenNoAccountIsActive() {
        String text = show(launch(), BeginActivity.class);
        assertTrue(text, text.contains("Phone ID"));
    }

    @Test
    public void registeredAccountSeesTheIntroOnceThenTheDialer() {
        // Each flag is set and saved before the launch that should see it, since launch builds a
        // new Main that reads the settings.
        settings().get("settings_key_registered").set(true);
        settings().save();
        show(launch(), Intro.class);

        // With both the registration and the intro flag saved, Main skips the intro.
        settings().get("was_intro").set(true);
        settings().save();
        Intent next = launch();
        assertEquals(DialerTabsActivity.class.getName(), next.getComponent().getClassName());
        show(next, DialerTabsActivity.class);
    }

    private static SettingsManager settings() {
        return VippieApplication.getSettings().getSettingsManager();
    }

    private static Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // The intent Main passed to startActivity; it is null if Main started nothing, and show
        // then fails on getComponent.
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    /** Checks that Main started the expected screen, opens it and prints what it shows. */
    private static String show(Intent next, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, next).setup().get();
        // Posted main-looper work runs before the text is read, so text filled in by queued tasks
        // is included.
        idle();
        String text = screenText(activity);
        System.out.println("== " + expected.getSimpleName() + " ==\n" + text);
        return text;
    }
}
