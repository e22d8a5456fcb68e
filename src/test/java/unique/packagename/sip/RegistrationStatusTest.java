package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.registration.BaseRegistrationActivity;

/** Job 9: the SIP registration reaches 200 and the status icon follows it; unregistering turns it gray. */
public class RegistrationStatusTest extends SipTestSupport {

    @Test
    public void statusIconFollowsTheRegistration() throws Exception {
        registerAccount("1000");
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        final ImageView icon = (ImageView) profile.findViewById(R.id.avatar_status_icon);
        idle();
        // Shadow drawables keep the resource id they were made from, so the icon is compared by
        // id.
        assertEquals(R.drawable.ic_status_green, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        VippieApplication.unregister();
        // Unregistering is not finished on return, so the icon is polled for up to 3 s instead of
        // checked once.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_status_gray;
            }
        }));
        assertFalse(VippieApplication.getSipManager().isRegistered());
    }

    @Test
    public void theTabsScreenRegistersAfterAHelloAnswerWithVersions() throws Exception {
        // The same saved login as registerAccount, but without VippieApplication.register(), so
        // any service request must come from the tabs screen.
        BaseRegistrationActivity.saveUserData("1000", "secret", "1", "", "");
        VippieApplication.getSettings().getSettingsManager().get("settings_key_sip_server").set("sip.example");
        VippieApplication.getSettings().getSettingsManager().save();
        // Set before the tabs screen is built, so the hello answer it gets already carries the
        // versions.
        api.setAppVersions("1.0", "1.2", "https://example.com/app-1.2");
        Robolectric.buildActivity(DialerTabsActivity.class).setup();
        // peek leaves the recorded intent queued, so start() can still take it with
        // getNextStartedService.
        assertTrue("service asked for", waitFor(new Condition() {
            public boolean holds() {
                return Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
            }
        }));
        start();
        assertTrue("registered", waitFor(registered()));
    }
}
