package unique.packagename.features;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.api.ProviderApi;
import unique.packagename.AppTestSupport;
import unique.packagename.registration.BaseRegistrationActivity;

/** Helpers for the feature screens' tests: a signed-in account and bounded waits. */
public abstract class FeatureTestSupport extends AppTestSupport {

    @Before
    public void unbindLikeADevice() {
        // as on a device, unbinding does not report a disconnection (SipManager closes again on one)
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Something the test waits for. */

    /**
     * An activated account (web password "secret1"), stored in the settings the way a login by
     * phone number stores it, or a login by ID when there is no number.
     */
    protected static ProviderApi.Account signIn(String phone, String username) {
        ProviderApi.Account account = api.addAccount(phone, username, "secret1");
        if (phone != null) {
            BaseRegistrationActivity.saveUserData(account.login, account.password, "48", "", phone);
        } else {
            BaseRegistrationActivity.saveUserData(account.login, account.password, "48", username, "");
        }
        return account;
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    protected static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a request to the path has arrived after the given count of requests. */
    protected static ProviderApi.Request waitForRequest(final String path, final int after) {
        waitFor(path, new Condition() {
            public boolean holds() {
                return requestsTo(path) > after;
            }
        });
        return api.lastRequest(path);
    }

    /** The last request to the path whose param has the value, or null. */
    protected static ProviderApi.Request lastRequest(String path, String param, String value) {
        ProviderApi.Request found = null;
        for (ProviderApi.Request r : api.requests()) {
            if (r.path.endsWith(path) && value.equals(r.param(param))) {
                found = r;
            }
        }
        return found;
    }

    protected static int requestsTo(String path) {
        int n = 0;
        for (ProviderApi.Request r : api.requests()) {
            if (r.path.endsWith(path)) {
                n++;
            }
        }
        return n;
    }

    /** The last alert (not progress) dialog still showing, or null. */
    protected static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits until the alert dialog showing has a message starting with the text. */
    protected static void waitForDialog(final String text) {
        waitFor(text, new Condition() {
            public boolean holds() {
                return dialogMessage().startsWith(text);
            }
        });
    }

    /** The message of the alert dialog showing, or "". */
    protected static String dialogMessage() {
        AlertDialog dialog = shownAlert();
        View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : "";
    }

    protected static void clickDialogButton(int which) {
        shownAlert().getButton(which).performClick();
        idle();
    }
}
