/*
 * Gives every registration test the same fresh start and a small set of steps for driving screens:
 * open a tab from BeginActivity, find a pager page, type, tap, confirm the latest dialog and read
 * toasts. Taps and confirmations idle the main looper, so posted work runs before the test looks.
 * waitFor keeps idling in real time while the API's requests come in, and the request and count
 * helpers then find them by path suffix. The screen field keeps the controller of the last started
 * registration activity, so a test can move it through its lifecycle.
 */
package unique.packagename.registration;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.api.ProviderApi;
import unique.packagename.AppTestSupport;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.registration.fragment.RegistrationActivity;
import unique.packagename.settings.SettingsManagerImpl;

/** Opens the registration screens the way a user does and waits on the provider API stand-in. */
public abstract class RegistrationTestSupport extends AppTestSupport {

    /** The registration screen the last start() opened, to take it through its lifecycle. */
    protected static ActivityController<RegistrationActivity> screen;

    @Before
    public void freshState() {
        // Runs before each test: drops the settings singleton, clears the logged-out flag and
        // resets the API, so nothing from one test carries into the next.
        SettingsManagerImpl.clearInstance();
        VippieApplication.setLoggedOut(false);
        api.reset();
        // a Polish SIM: the screens pick the country (+48) from it
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setSimCountryIso("pl");
    }

    /** BeginActivity, then a tap on its log-in row (tab 0) or register row (tab 1). */
    protected static RegistrationActivity openRegistration(boolean login) {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        begin.findViewById(login ? R.id.login_id : R.id.register_id).performClick();
        // The tap must start RegistrationActivity; the assertion fails early if it starts anything
        // else.
        Intent next = Shadows.shadowOf(begin).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    protected static RegistrationActivity start(Intent intent) {
        // setup takes the activity to resumed, and the idle then runs whatever creation posted to
        // the main looper.
        screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** The page fragment of this class the pager holds. */
    protected static <T extends Fragment> T page(RegistrationActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so a page that exists but is not laid out is
            // not returned; the first match wins.
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        // A missing page fails the test with the class name instead of returning null.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Sets the text without idling the looper, so only listeners that run inside setText have
     * acted when this returns.
     */
    protected static void type(Fragment page, int id, String text) {
        ((TextView) page.getView().findViewById(id)).setText(text);
    }

    protected static void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        // Idling after the click runs the work the click posted, so callers can check the result
        // at once.
        ShadowLooper.idleMainLooper();
    }

    protected static boolean shown(Fragment page, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden. A missing view
        // throws.
        return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps "go" on the registration dialog showing last. */
    protected static void confirmDialog() {
        // Precondition: a dialog has been shown and holds a registration_dialog_go view, or this
        // throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.registration_dialog_go).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static boolean latestDialogShows(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog yet, or one already dismissed, this answers false.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper (no delayed tasks) until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, Condition condition) {
        // The 10 s are real time, which leaves room for work that finishes off the main thread.
        // Each pass sleeps 30 ms, then runs the main-looper tasks due now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The timeout message lists the requests made so far, to show how far the flow
                // got.
                throw new AssertionError("timed out waiting for " + what + "; requests: " + api.requests());
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for the n-th request (1-based) to the path and returns it. */
    protected static ProviderApi.Request request(final String path, final int n) {
        waitFor(path, new Condition() {
            public boolean holds() {
                // Holds once at least n matching requests exist.
                return count(path) >= n;
            }
        });
        int seen = 0;
        for (ProviderApi.Request r : api.requests()) {
            // ++seen runs only for matching paths, so seen counts matches in request order: with n
            // = 2, the second matching request is returned.
            if (r.path.endsWith(path) && ++seen == n) {
                return r;
            }
        }
        return null;
    }

    protected static int count(String path) {
        int n = 0;
        for (ProviderApi.Request r : api.requests()) {
            // Matches by suffix, so /register.ashx matches that endpoint under any base path.
            if (r.path.endsWith(path)) {
                n++;
            }
        }
        return n;
    }

    /** Waits until a toast with this text has been shown. */
    protected static void waitForToast(final String text) {
        waitFor("toast " + text, new Condition() {
            public boolean holds() {
                // showedToast looks at every toast since the last reset, not only the latest, so
                // callers reset ShadowToast when a repeated text must be shown anew.
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected static String field(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    protected static void waitForShown(final Fragment page, final int id) {
        waitFor("view shown", new Condition() {
            public boolean holds() {
                return shown(page, id);
            }
        });
    }

    /** On the number page: enter the number, confirm the SMS dialog, wait for the code step. */
    protected static NumberRegistrationFragment requestCode(RegistrationActivity activity, String number) {
        // Precondition: the number page is laid out. Returns once the code section is visible, so
        // callers continue on the code step.
        NumberRegistrationFragment page = page(activity, NumberRegistrationFragment.class);
        type(page, R.id.registration_phone_number_value, number);
        tap(page, R.id.registration_register_button);
        confirmDialog();
        waitForShown(page, R.id.verification_code_section);
        return page;
    }
}
