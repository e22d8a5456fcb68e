package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;
import unique.packagename.push.PushNotificationActivity;

/** Job 10's error paths: a call the server refuses, and calls cut by a lost registration. */
public class FailedCallsTest extends SipTestSupport {

    @Test
    public void failedCallsEndWithTheServersAnswer() throws Exception {
        registerAccount("1000");
        // no credit: the engine's 402 opens the top-up dialog
        RemotePeer.setAnswer(402);
        try {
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
}
