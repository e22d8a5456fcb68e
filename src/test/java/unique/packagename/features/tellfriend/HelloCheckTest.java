/*
 * Launches the app through a launcher intent for a user already marked registered and past the
 * intro. It follows Main to DialerTabsActivity and checks that the tabs screen calls /hello.ashx
 * and offers a newer version. The settings are set and saved before Main is built, so they are in
 * place when Main picks the next screen. The api reports versions 1.0 and 1.2 with a download
 * link, and the dialog message has to end with that link on its own line.
 */
package unique.packagename.features.tellfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import unique.packagename.DialerTabsActivity;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeatureTestSupport;
import unique.packagename.settings.SettingsManager;

/** Job 35: the tabs screen asks hello.ashx for the app versions and offers a newer one. */
public class HelloCheckTest extends FeatureTestSupport {

    @Test
    public void newerVersionOnTheServerIsOfferedOnTheTabsScreen() {
        signIn(null, "anna35");
        SettingsManager settings = VippieApplication.getSettings().getSettingsManager();
        settings.get("settings_key_registered").set(true);
        settings.get("was_intro").set(true);
        settings.save();
        api.setAppVersions("1.0", "1.2", "https://example.com/app-1.2");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        // Under Robolectric, startActivity only records the intent. The test therefore builds
        // DialerTabsActivity itself from that same intent to let its check run.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DialerTabsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(DialerTabsActivity.class, next).setup();

        // the app (version 1.0) is still allowed, but 1.2 is offered with the server's notes
        waitForDialog("A new version is available:");
        assertNotNull(api.lastRequest("/hello.ashx"));
        assertTrue(dialogMessage(), dialogMessage().endsWith("\nhttps://example.com/app-1.2"));
        assertTrue(VippieApplication.isHelloChecked());
    }
}
