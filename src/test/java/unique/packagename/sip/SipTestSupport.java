package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipUri;

import unique.packagename.AppTestSupport;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.service.SipService;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Tests that need a SIP account registered with the engine stand-in. Robolectric records
 * startService/bindService but creates no service, so start() plays Android's part: it creates
 * the service the app asked for and hands its binder to the app's bindService.
 */
public abstract class SipTestSupport extends AppTestSupport {

    private ServiceController<SipService> service;

    /** The calls as the app's calls listener sees them (set by the first in-call screen). */
    protected SipCallsStateHolder calls;

    /** Saves the account the way a login does, registers it and waits for the 200. */
    protected void registerAccount(String login) throws Exception {
        BaseRegistrationActivity.saveUserData(login, "secret", "1", "", "");
        VippieApplication.getSettings().getSettingsManager().get("settings_key_sip_server").set("sip.example");
        VippieApplication.getSettings().getSettingsManager().save();
        VippieApplication.register();
        start();
        assertTrue("registered", waitFor(registered()));
    }

    /** Creates and starts the service the app asked Android to start, binding included. */
    protected void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(SipService.class, intent).create();
            // as on Android, unbinding does not report a disconnection
            Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SipService.class), service.get().onBind(intent));
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    @Before
    public void freshSettings() throws Exception {
        SettingsManagerImpl.clearInstance();
        // a fresh process: the SIP manager singleton is built again on this test's application
        for (String name : new String[] {"instance", "service"}) {
            Field field = SipManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ring and dial tones: every sound plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
    }

    @After
    public void closeSip() {
        VippieApplication.exitApp();
        idle();
        if (service != null) {
            service.destroy();
            service = null;
        }
        idle();
    }

    /** Calls the number the way the dialer does and opens the in-call screen the app asked for. */
    protected NewCallingActivity dial(String number, int mode) throws Exception {
        VippieApplication.makeCall(RuntimeEnvironment.getApplication(), SipUri.create("2000", "", number, ""), mode);
        Intent intent = nextActivity();
        assertEquals("unique.packagename.ACTION_SIP_OUTGOING_CALL", intent.getAction());
        return callScreen(intent);
    }

    /** The in-call screen as Android shows it; its call setup waits for the window focus. */
    protected NewCallingActivity callScreen(Intent intent) {
        NewCallingActivity screen = Robolectric.buildActivity(NewCallingActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        if (calls == null) {
            calls = new SipCallsStateHolder();
            calls.setListening(true);
            try {
                controller().syncListener(calls);
            } catch (SipController.SipControllerException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return screen;
    }

    /** Presses the in-call screen's "more" button, then the item of the menu it opens. */
    protected static void pressMenuItem(NewCallingActivity screen, int item) {
        screen.findViewById(R.id.active_call_more).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
        idle();
    }

    /** A finger down and up on a dialpad key (its keys act on touch, not on click). */
    protected static void press(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    protected Condition registered() {
        return new Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().isRegistered();
            }
        };
    }

    protected Condition confirmed() {
        return new Condition() {
            public boolean holds() {
                return calls.getActiveCall() != null && calls.getActiveCall().isConfirmed();
            }
        };
    }

    protected Condition noActiveCall() {
        return new Condition() {
            public boolean holds() {
                return calls.getActiveCall() == null;
            }
        };
    }

    protected static SipController controller() {
        return VippieApplication.getSipManager().getSipController();
    }


    /** The next activity the app started (call screens start from the calls thread). */
    protected static Intent nextActivity() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(new Condition() {
            public boolean holds() {
                next[0] = Shadows.shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Runs the main looper until the condition holds, at most 3 s. */
    protected static boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Whether the app has logged a line containing the text. */
    protected static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
