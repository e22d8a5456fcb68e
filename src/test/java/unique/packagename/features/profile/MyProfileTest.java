/*
 * Exercises the profile screen and the screens it opens: showing the account, changing the web
 * password, editing details, picking the outgoing number and sharing the phone. Child screens are
 * started by reading the profile's next started intent and building that activity. Each is then
 * finished and its result handed back through receiveResult, standing in for the return to the
 * profile. Saves happen when a screen pauses or the profile is destroyed, so each test drives the
 * lifecycle before checking the fake provider's account or the settings.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeatureTestSupport;

public class MyProfileTest extends FeatureTestSupport {

    @Test
    public void profileShowsTheAccountThenChangesPasswordAndSavesEditedDetails() {
        // The account's email and first name are set on the fake provider before the screen opens,
        // so the profile loads them.
        final ProviderApi.Account me = signIn(null, "anna6");
        me.email = "anna6@example.com";
        me.firstName = "Anna";
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        final MyProfileActivity profile = controller.get();
        // The masked password is taken as the sign that the profile has finished loading.
        waitFor("profile and password state", new Condition() {
            public boolean holds() {
                return "******".equals(profile.passwordView.getText().toString());
            }
        });
        assertEquals("anna6", text(profile, R.id.profile_vippie_id_val));
        assertEquals("anna6@example.com", text(profile, R.id.profile_email_val));

        // Clicking the password opens a dialog, read as the latest one shown; the old password is
        // the "secret1" that signIn set.
        profile.passwordView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_old_password)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.enter_password)).setText("newpass1");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("newpass1");
        dialog.findViewById(R.id.password_ok_ib).performClick();
        waitFor("password changed", new Condition() {
            public boolean holds() {
                return profile.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The provider now holds the new web password.
        assertEquals("newpass1", me.webPassword);

        profile.findViewById(R.id.profile_details_button).performClick();
        Intent toDetails = Shadows.shadowOf(profile).getNextStartedActivity();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, toDetails).setup().get();
        // The details screen receives the first name from the profile through the starting intent.
        assertEquals("Anna", text(details, R.id.profile_first_name_val));
        ((EditText) details.findViewById(R.id.profile_first_name_val)).setText("Annette");
        ((EditText) details.findViewById(R.id.profile_city_val)).setText("Gdansk");
        details.finish(); // what back does on a screen above the profile
        // receiveResult delivers the details screen's result code and intent, as onActivityResult
        // would on a device.
        Shadows.shadowOf(profile).receiveResult(toDetails, Shadows.shadowOf(details).getResultCode(),
                Shadows.shadowOf(details).getResultIntent());

        // leaving the screen saves the edited profile
        controller.pause().stop().destroy();
        // The save runs only after the profile is torn down; the changed first name on the account
        // shows it reached the provider.
        waitFor("details saved", new Condition() {
            public boolean holds() {
                return "Annette".equals(me.firstName);
            }
        });
        assertEquals("Gdansk", me.city);
        // The unedited email is sent along in the em parameter.
        assertEquals("anna6@example.com", api.lastRequest("/pd.ashx").param("em"));
    }

    @Test
    public void outgoingNumberPickedAmongOwnNumbersAndPhoneShared() {
        // Signed in with both a phone number and an ID, so the numbers screen can offer both.
        final ProviderApi.Account me = signIn("48600100700", "bob7");
        ProviderApi.Did did = new ProviderApi.Did();
        did.country = "PL";
        did.number = "48221234567";
        did.expires = "2030-01-01";
        did.state = "a";
        // A bought number in state "a" is put straight on the account before the profile loads.
        me.dids.add(did);
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        final MyProfileActivity profile = controller.get();
        waitFor("profile", new Condition() {
            public boolean holds() {
                return "bob7".equals(text(profile, R.id.profile_vippie_id_val));
            }
        });

        profile.findViewById(R.id.dids_details_button).performClick();
        Intent toNumbers = Shadows.shadowOf(profile).getNextStartedActivity();
        ActivityController<UserDidNumberActivity> numbers =
                Robolectric.buildActivity(UserDidNumberActivity.class, toNumbers).setup();
        final ViewGroup holder = (ViewGroup) numbers.get().findViewById(R.id.radiogroup_holder);
        waitFor("own numbers", new Condition() {
            public boolean holds() {
                // Three buttons in the group mark the list as complete.
                return ((ViewGroup) holder.getChildAt(0)).getChildCount() == 3;
            }
        });
        RadioGroup group = (RadioGroup) holder.getChildAt(0);
        // own phone number (in use), ID, bought number
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        // Labels are compared after trimming the spaces around the text.
        assertEquals("bob7", ((RadioButton) group.getChildAt(1)).getText().toString().trim());
        assertEquals("48221234567", ((RadioButton) group.getChildAt(2)).getText().toString().trim());
        // Clicking the third button picks the bought number.
        group.getChildAt(2).performClick();
        ((ToggleButton) numbers.get().findViewById(R.id.profile_share_your_number_checkbox)).setChecked(true);
        // Pausing the numbers screen saves the choice, which becomes the display name at once.
        numbers.pause();
        assertEquals("48221234567", VippieApplication.getSettings().getDisplayName());

        numbers.get().finish();
        // The profile gets RESULT_OK with the numbers screen's result intent.
        Shadows.shadowOf(profile).receiveResult(toNumbers, Activity.RESULT_OK,
                Shadows.shadowOf(numbers.get()).getResultIntent());
        // Destroying the profile sends the share flag, seen as sharePhone 1 on the account.
        controller.pause().stop().destroy();
        waitFor("share flag saved", new Condition() {
            public boolean holds() {
                return me.sharePhone == 1;
            }
        });
    }

    @Test
    public void numbersScreenWithNoNumberToShowStaysOpen() {
        signIn(null, "carl8"); // signed in with an ID: no phone number and no bought number
        // opened before the profile has loaded, so the ID is not listed either
        ActivityController<UserDidNumberActivity> numbers = Robolectric.buildActivity(UserDidNumberActivity.class,
                new Intent().putExtra("extraUserProfile", (android.os.Parcelable) null)).setup();
        // The progress dialog having been shown and then closed marks the end of loading.
        waitFor("numbers loaded", new Condition() {
            public boolean holds() {
                Dialog progress = ShadowDialog.getLatestDialog();
                return progress != null && !progress.isShowing();
            }
        });
        // The radio group is there but empty.
        assertEquals(0, ((ViewGroup) ((ViewGroup) numbers.get().findViewById(R.id.radiogroup_holder)).getChildAt(0)).getChildCount());
        numbers.pause(); // nothing picked, so nothing is saved
        // The display name stays the ID it was before.
        assertEquals("carl8", VippieApplication.getSettings().getDisplayName());
    }

    /**
     * Reads a TextView's text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
