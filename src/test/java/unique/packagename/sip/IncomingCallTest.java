package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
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
        // answered as a person does: the lock dragged onto the answer operation
        drag(screen.findViewById(R.id.lock), screen.findViewById(R.id.call_operation_answer_audio));
        assertTrue(waitFor(confirmed()));
        screen.findViewById(R.id.active_call_end).performClick();
        assertTrue(waitFor(noActiveCall()));
    }

    /** A finger's drag in screen coordinates; the lock is looked for where the layout put it. */
    private static void drag(View view, View target) {
        int[] from = new int[2];
        int[] to = new int[2];
        view.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        float x = from[0] + view.getWidth() / 2f;
        float y = from[1] + view.getHeight() / 2f;
        float dx = to[0] + target.getWidth() / 2f - x;
        float dy = to[1] + target.getHeight() / 2f - y;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            idle();
        }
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
