package unique.packagename;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.api.ProviderApi;

/**
 * Base of the tests that run the app under Robolectric: the provider API stand-in listens on
 * loopback (one per JVM, as the app builds its URLs once) and the native engine stand-in answers
 * with its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static ProviderApi api;

    /** What a test waits for while the main looper runs. */
    protected interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startProviderApi() throws Exception {
        api = ProviderApi.shared();
    }

    @Before
    public void unbindLikeAndroid() {
        // as on Android, unbinding a service does not report a disconnection
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Runs what the main looper has queued and what falls due within the next 10 s of its clock,
     * at most 1000 messages (a looping sound keeps posting its next event).
     */
    protected static void idle() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + 10000;
        for (int i = 0; i < 1000; i++) {
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > until) {
                return;
            }
            looper.runOneTask();
        }
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
