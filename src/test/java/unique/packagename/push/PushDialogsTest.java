/*
 * Feeds push intents into the app's push receiver and checks the PushNotificationActivity dialogs
 * that result. It covers an incoming call, a text message with and without text, a payment notice
 * and a feedback prompt. sendPush builds the receive intent with a fixed caller and display name,
 * calls onReceive directly and then idles. push also asserts that a dialog was started and returns
 * its intent for the test to build. The payment and feedback tests build the dialog intent
 * themselves, with push_notification_type 4 and 5, instead of going through the receiver.
 */
package unique.packagename.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.FeedbackActivity;
import unique.packagename.features.FeatureTestSupport;
import unique.packagename.features.recharge.RechargeActivity;

public class PushDialogsTest extends FeatureTestSupport {

    @Test
    public void callAndMessagePushesOpenTheirDialogsUnlessPushIsOff() {
        signIn("48600100900", null);
        PushNotificationActivity call = Robolectric.buildActivity(PushNotificationActivity.class,
                push("ic", null)).setup().get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.push_call_info_content).getVisibility());
        // Eve comes from the cdn extra that sendPush puts on every push.
        assertTrue(screenText(call), screenText(call).contains("Eve"));
        call.findViewById(R.id.message_notification_close_btn).performClick();
        assertTrue(call.isFinishing());

        PushNotificationActivity message = Robolectric.buildActivity(PushNotificationActivity.class,
                push("tm", "See you at five")).setup().get();
        assertEquals(View.VISIBLE, message.findViewById(R.id.push_message_content).getVisibility());
        assertTrue(screenText(message), screenText(message).contains("See you at five"));
        assertTrue(screenText(message).contains(message.getString(R.string.push_notyfication_sms)));

        // Once push notifications are turned off in settings, the same kind of text push must
        // start no activity at all.
        VippieApplication.getSettings().getSettingsManager().get("settings_key_push_notifications").set(false);
        sendPush("tm", "not shown");
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void paymentDialogOpensTopUpAndFeedbackDialogOpensTheForm() {
        signIn("48600101000", null);
        Intent payment = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .setAction("ACTION_PUSH_NOTIFICATION_INTENT").putExtra("push_notification_type", 4);
        PushNotificationActivity dialog = Robolectric.buildActivity(PushNotificationActivity.class, payment).setup().get();
        assertTrue(screenText(dialog).contains(dialog.getString(R.string.push_notyfication_payment)));
        dialog.findViewById(R.id.push_payment_top_up_button).performClick();
        assertEquals(RechargeActivity.class.getName(),
                Shadows.shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        // Copying the payment intent keeps its action and target and only replaces the type, so
        // the two dialogs differ by that extra alone.
        Intent feedback = new Intent(payment).putExtra("push_notification_type", 5);
        dialog = Robolectric.buildActivity(PushNotificationActivity.class, feedback).setup().get();
        dialog.findViewById(R.id.ib1).performClick(); // the unhappy face
        assertTrue(screenText(dialog).contains(dialog.getString(R.string.redirection_to_feedback)));
        idle(); // the form opens by itself a moment later
        assertEquals(FeedbackActivity.class.getName(),
                Shadows.shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aMessagePushWithoutTextStillShowsItsDialog() {
        signIn("48600101100", null);
        // The message extra is put as null here, and the message section must still be visible.
        PushNotificationActivity message = Robolectric.buildActivity(PushNotificationActivity.class,
                push("tm", null)).setup().get();
        assertEquals(View.VISIBLE, message.findViewById(R.id.push_message_content).getVisibility());
    }

    /** Sends a push through the receiver and returns the dialog intent it starts. */
    private static Intent push(String key, String text) {
        sendPush(key, text);
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushNotificationActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void sendPush(String key, String text) {
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE");
        received.putExtra("key", key);
        received.putExtra("cl", "sip:4100999@sip.example");
        received.putExtra("cdn", "Eve");
        received.putExtra("message", text);
        // The id is built from the key, so a text push gets "mtm" and repeated pushes with one key
        // share an id.
        received.putExtra("id", "m" + key);
        // Calling onReceive directly skips broadcast delivery, and the idle() that follows lets
        // any work it posted run before callers look for started activities.
        new VippiePushReceiver().onReceive(RuntimeEnvironment.getApplication(), received);
        idle();
    }
}
