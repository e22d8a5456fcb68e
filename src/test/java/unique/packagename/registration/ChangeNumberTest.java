/*
 * Drives the change-number flow from the profile screen end to end. A signed-in account opens the
 * change screen by tapping its number, asks for an SMS code for a new number, and enters the code
 * the API holds for that number. The test then checks that the profile, the API account and the
 * stored settings all carry the new number while the login stays the same. The helper looks the
 * change screen up by its tag after flushing pending fragment transactions, which is how the test
 * sees the screen open and later close.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.registration.activation.ChangeNumberFragment;

/** Job 8: change the account's own number from My profile (spn.ashx, then re-register). */
public class ChangeNumberTest extends RegistrationTestSupport {

    @Test
    public void newNumberIsConfirmedByCodeAndShownInTheProfile() {
        ProviderApi.Account me = api.addAccount("48600100600", "dave88", "secret1");
        // Stores the account as the signed-in user before the profile is built, so the change
        // request has credentials to send; the Basic scheme checked below shows they are used.
        BaseRegistrationActivity.saveUserData(me.login, me.password, "48", "", "48600100600");
        final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        final TextView phone = (TextView) profile.findViewById(R.id.profile_your_number_val);
        phone.performClick();
        Fragment change = changeNumber(profile);

        type(change, R.id.registration_phone_number_value, "601999888");
        tap(change, R.id.registration_register_button);
        confirmDialog();
        ProviderApi.Request step1 = request("/spn.ashx", 1);
        assertEquals("-1", step1.param("code"));
        // split(" ")[0] keeps only the scheme name, so the check does not depend on the encoded
        // credentials that follow it.
        assertEquals("Basic", step1.header("Authorization").split(" ")[0]);
        waitForShown(change, R.id.verification_code_section);

        type(change, R.id.verification_code_value, api.smsCode("48601999888"));
        tap(change, R.id.registration_send_code_button);
        waitFor("profile shows the new number", new Condition() {
            public boolean holds() {
                return "+48601999888".equals(phone.getText().toString());
            }
        });
        assertEquals("48601999888", me.phone);
        // The change goes only through spn.ashx; no request may reach the registration endpoint.
        assertEquals(0, count("/register.ashx"));
        assertEquals(text(R.string.registration_set_new_number_set), toast());
        // The registration user name moves to the new number, while the login asserted next must
        // stay as it was.
        assertEquals("48601999888", VippieApplication.getSettings().getRegistrationUsername());
        assertEquals(me.login, VippieApplication.getSettings().getLogin());
        assertNull("the change-number screen closed", changeNumber(profile));
    }

    private static Fragment changeNumber(MyProfileActivity profile) {
        // Flushes pending fragment commits first, so a screen just added or just removed shows in
        // the tag lookup; a null result means the screen is not in the manager.
        profile.getSupportFragmentManager().executePendingTransactions();
        return profile.getSupportFragmentManager().findFragmentByTag(ChangeNumberFragment.class.getSimpleName());
    }
}
