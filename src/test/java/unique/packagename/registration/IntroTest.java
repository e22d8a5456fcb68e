/*
 * Checks the first-run intro for a registered user. Main sends such a user to the intro, whose
 * share button opens a web link. Its skip button finishes it, records it as seen and returns to
 * Main. From then on Main starts the dialer instead, and a fresh intro closed with Back also
 * returns to Main. The flags are read and written through the shared settings manager.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import unique.packagename.DialerTabsActivity;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.intro.Intro;
import unique.packagename.settings.SettingsManager;

/** Job 2: the first-run intro page: share buttons, then skip (or back) marks it seen. */
public class IntroTest extends RegistrationTestSupport {

    @Test
    public void introSharesAndIsShownOnlyOnce() {
        SettingsManager settings = VippieApplication.getSettings().getSettingsManager();
        // Marks the user as registered and saves it before Main is created.
        settings.get("settings_key_registered").set(true);
        settings.save();
        // The intent Main starts is reused to build the intro, so the intro gets whatever Main
        // passes to it.
        Intent toIntro = nextStarted(Robolectric.buildActivity(Main.class).setup().get());
        Intro intro = Robolectric.buildActivity(Intro.class, toIntro).setup().get();
        String shows = screenText(intro);
        assertTrue(shows, shows.contains("Free calls and messages"));

        intro.findViewById(R.id.tweet).performClick();
        Intent tweet = nextStarted(intro);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString(), tweet.getDataString().startsWith("https://twitter.com/"));

        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Main.class.getName(), nextStarted(intro).getComponent().getClassName());
        // Skipping sets was_intro, which the next Main checks.
        assertTrue(settings.get("was_intro").getBooleanValue());
        // With was_intro set, a new Main opens the dialer instead of the intro.
        Intent next = nextStarted(Robolectric.buildActivity(Main.class).setup().get());
        assertEquals(DialerTabsActivity.class.getName(), next.getComponent().getClassName());

        Intro again = Robolectric.buildActivity(Intro.class).setup().get();
        again.onBackPressed();
        assertEquals(Main.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}
