package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.engine.RemotePeer;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;

/** Jobs 10 and 13: placing a call from the app and a video call on the in-call screen. */
public class CallsTest extends SipTestSupport {

    @Test
    public void placedCallOpensTheInCallScreenAndEndsFromIt() throws Exception {
        registerAccount("1000");
        final NewCallingActivity screen = dial("5551234", 1);
        assertTrue(waitFor(confirmed()));
        final int callId = calls.getActiveCall().getCallId();
        idle();
        assertTrue(screenText(screen), screenText(screen).contains("5551234"));

        screen.findViewById(R.id.active_call_end).performClick();
        // the screen closes and the call ends at the far end too
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return screen.isFinishing() && RemotePeer.dtmf(callId) == null;
            }
        }));
        assertEquals(1, VippieApplication.getCallsLogStore().getCallsByNumber("5551234").length);
    }

    @Test
    public void tabsScreenReopensTheInCallScreenDuringACall() throws Exception {
        registerAccount("1000");
        dial("5551234", 1);
        assertTrue(waitFor(confirmed()));
        // the user comes back to the app's tabs while the call goes on
        Robolectric.buildActivity(DialerTabsActivity.class).setup();
        Intent next = nextActivity();
        assertEquals("unique.packagename.ACTION_SIP_OUTGOING_CALL", next == null ? null : next.getAction());
        controller().endCall(calls.getActiveCall());
    }

    @Test
    public void videoCallShowsTheVideoViews() throws Exception {
        registerAccount("1000");
        final NewCallingActivity screen = dial("5551234", 2);
        assertTrue(waitFor(confirmed()));
        // the engine's video media state turns the video view on (remote frames go to it)
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                View video = screen.findViewById(R.id.calling_video_view);
                return calls.getActiveCall().isVideoCapable() && video != null && video.getVisibility() == View.VISIBLE;
            }
        }));
        controller().endCall(calls.getActiveCall());
    }
}
