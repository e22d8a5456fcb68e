package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.R;
import unique.packagename.dialer.NewCallingActivity;

/** Job 11: an incoming call rings on the in-call screen and is answered or rejected from it. */
public class IncomingCallTest extends SipTestSupport {

    @Test
    public void incomingCallRingsAndIsAnsweredOrRejected() throws Exception {
        registerAccount("1000");
        // a caller turned down (what the ringing screen's reject operation does)
        ring("5558888");
        controller().endCall(calls.getActiveCall());
        assertTrue(waitFor(noActiveCall()));

        NewCallingActivity screen = ring("5557777");
        assertTrue(screenText(screen), screenText(screen).contains("5557777"));
        assertEquals(View.VISIBLE,
                screen.findViewById(R.id.active_call_screenlock_incoming_call_operations).getVisibility());
        // the answer operation
        controller().acceptCall(calls.getActiveCall(), false);
        assertTrue(waitFor(confirmed()));
        screen.findViewById(R.id.active_call_end).performClick();
        assertTrue(waitFor(noActiveCall()));
    }

    private NewCallingActivity ring(String number) throws Exception {
        RemotePeer.call("\"" + number + "\" <sip:3000@sip.example>", false);
        Intent ringing = nextActivity();
        assertEquals("unique.packagename.ACTION_SIP_INCOMING_CALL", ringing.getAction());
        NewCallingActivity screen = callScreen(ringing);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return calls.getActiveCall() != null;
            }
        }));
        return screen;
    }
}
