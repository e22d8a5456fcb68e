/*
 * Registers account 1000, injects a message-summary NOTIFY through RemotePeer and waits for
 * notification id 3 in Robolectric's notification manager. The body reports two new voice messages
 * in the standard Messages-Waiting format. The test checks the ticker, a content text carrying
 * that count, and that the notification's intent opens MainVoicemailActivity.
 */
package unique.packagename.features.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.engine.RemotePeer;
import unique.packagename.sip.SipTestSupport;

/** Job 22: the server's message-summary NOTIFY turns into the voicemail notification with the count. */
public class MwiTest extends SipTestSupport {

    @Test
    public void messageSummaryShowsTheVoicemailNotification() throws Exception {
        registerAccount("1000");
        final ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(0, RemotePeer.mwi("Messages-Waiting: yes\r\nVoice-Message: 2/0 (0/0)\r\n"));
        assertTrue("voicemail notification", waitFor(new Condition() {
            public boolean holds() {
                return notifications.getNotification(3) != null;
            }
        }));
        // The wait only checks that the notification exists, so it is fetched again here to
        // inspect its texts and intent.
        Notification shown = notifications.getNotification(3);
        assertEquals("New voicemail", String.valueOf(shown.tickerText));
        assertEquals("New voicemail: 2", String.valueOf(Shadows.shadowOf(shown).getContentText()));
        assertEquals(MainVoicemailActivity.class.getName(), Shadows.shadowOf(shown.contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }
}
