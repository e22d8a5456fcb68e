package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;
import unique.packagename.push.PushNotificationActivity;

/** Job 10's error paths: a call the server refuses, and calls cut by a lost registration. */
public class FailedCallsTest extends SipTestSupport {

    @Test
    public void failedCallsEndWithTheServersAnswer() throws Exception {
        registerAccount("1000");
        // a refused call offers retry, which calls again, and close, which ends the screen
        RemotePeer.setAnswer(404);
        try {
            final NewCallingActivity screen = dial("4899000111", 1);
            assertTrue(waitFor(refused(screen, 1)));
            screen.findViewById(R.id.call_incoming_accept).performClick();
            assertEquals("unique.packagename.ACTION_SIP_OUTGOING_CALL", nextActivity().getAction());
            assertTrue(waitFor(refused(screen, 2)));
            screen.findViewById(R.id.call_outgoing_close).performClick();
            assertTrue(waitFor(new Condition() {
                public boolean holds() {
                    return screen.isFinishing();
                }
            }));
            // no credit: the engine's 402 opens the top-up dialog
            RemotePeer.setAnswer(402);
            dial("5551234", 1);
            Intent payment = nextActivity();
            assertEquals(PushNotificationActivity.class.getName(), payment.getComponent().getClassName());
            assertEquals(4, payment.getIntExtra("push_notification_type", -1));
        } finally {
            RemotePeer.setAnswer(200);
        }
        // losing the registration ends the calls that are up
        dial("5552222", 1);
        assertTrue(waitFor(confirmed()));
        VippieApplication.unregister();
        assertTrue(waitFor(noActiveCall()));
        assertFalse(VippieApplication.getSipManager().isRegistered());
    }

    /** The refused call's n-th try is in the calls log and the screen offers to close it. */
    private static Condition refused(final NewCallingActivity screen, final int n) {
        return new Condition() {
            public boolean holds() {
                return VippieApplication.getCallsLogStore().getCallsByNumber("4899000111").length == n
                        && screen.findViewById(R.id.call_outgoing_close).isShown();
            }
        };
    }
}
