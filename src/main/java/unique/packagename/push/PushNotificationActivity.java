/*
 * Shows a full-screen dialog for a push notification, revealing one of six content panels chosen
 * by the "push_notification_type" extra and wiring each panel to a listener that starts a call,
 * opens the messages, voicemail, recharge, store or feedback screens, or sends a quick SIP text
 * reply. onCreate looks up every panel once and then sends the launching intent through
 * onNewIntent, so the first launch and later intents take the same path. For every type except 5,
 * the screen is kept on, a wake lock is taken and a 10-second timer is armed that closes the
 * dialog unless it is cancelled, as happens when the reply field gains focus. Most exits go
 * through finishPushActivity. It clears the SIP call listener and, if the SIP manager reports a
 * push-started session, either exits the app or signals that push handling is over.
 */
package unique.packagename.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.CpimMessageHandler;
import com.jalvatra.sip.MessageManager;
import com.jalvatra.sip.SipRegistration;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Calendar;

import unique.packagename.BaseActivity;
import unique.packagename.FinishRequestHelper;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.FeedbackActivity;
import unique.packagename.features.recharge.RechargeActivity;
import unique.packagename.features.voicemail.MainVoicemailActivity;
import unique.packagename.messages.AddressUtil;
import unique.packagename.messages.MessageActionListener;
import unique.packagename.messages.MessageFactory;
import unique.packagename.messages.MessagesActivity;
import unique.packagename.messages.TildeEscaper;
import unique.packagename.push.widget.PushCallInfoContent;
import unique.packagename.push.widget.PushFeedbackContent;
import unique.packagename.push.widget.PushMessageContent;
import unique.packagename.push.widget.PushPaymentRequiredContent;
import unique.packagename.push.widget.PushSocialContent;
import unique.packagename.push.widget.PushVoiceMailContent;
import unique.packagename.util.NotificationHelper;
import unique.packagename.util.ScreenWakeHelper;

public class PushNotificationActivity extends BaseActivity {

    /**
     * Answers false to the base activity's check for any helper passed in.
     */
    @Override
    protected boolean isAllowed(FinishRequestHelper helper) {
        return false;
    }

    private PushMessageContent messageContent;
    private PushCallInfoContent callInfoContent;
    private PushVoiceMailContent voiceMailContent;
    private PushSocialContent socialContent;
    private PushPaymentRequiredContent paymentContent;
    private PushFeedbackContent feedbackContent;
    private TextView callStatusText;
    private ImageView closeButton;
    private PowerManager.WakeLock wakeLock;
    private Context context;
    /**
     * Set by onNewIntent from the intent action: true for ACTION_PUSH_NOTIFICATION_INTENT, false
     * when the action is null, and left unchanged for any other action. The default close button
     * passes it to finishPushActivity as finishApp.
     */
    private boolean fromPushIntent = false;

    /**
     * Calls and video calls end with a plain finish. Replies and attachments go through
     * finishPushActivity(false), so a push-started session is reported finished rather than
     * exited.
     */
    private class MessageContentListener implements PushMessageContent.MessageActionListener {
        @Override
        public void onReplyFocus() {
            // Stops the auto-close timer so the dialog stays open while the user types a reply.
            cancelTimeout();
        }

        @Override
        public void onCall(String digits, String displayName) {
            SipUri uri = SipUri.create(digits, "", displayName, "");
            // onCall passes 1 and onVideoCall passes 2 as the third argument. The URI is recycled
            // once makeCall returns, so it must not be used after this line.
            VippieApplication.makeCall(VippieApplication.getContext(), uri, 1);
            uri.recycle();
            finish();
        }

        @Override
        public void onSendReply(String digits, String displayName, String msg) {
            SipUri uri = SipUri.create(digits, "", displayName, "");
            // The reply text travels in queueMessage's parameter named senderName. The address
            // string carries scheme and display name so that SipUri.parse in onSubmit can read the
            // display name and user back out.
            messageHandler.queueMessage(uri.getUriStringWithSchemeWithDisplayname(), msg);
            finishPushActivity(false);
            hideKeyboard();
        }

        @Override
        public void onVideoCall(String digits, String displayName) {
            SipUri uri = SipUri.create(digits, "", displayName, "");
            VippieApplication.makeCall(VippieApplication.getContext(), uri, 2);
            uri.recycle();
            finish();
        }

        @Override
        public void onOpenAttachment(int code, String digits, String displayName) {
            // code is passed through as the messages type extra that MessagesActivity receives.
            openMessages(code, displayName, digits);
            finishPushActivity(false);
        }
    }

    /**
     * Shared by the call-info panel and the social panel. Before dialing, it clears the
     * push-started flag on the SIP manager, so a later finishPushActivity will neither exit the
     * app nor report push completion for this session.
     */
    private class CallInfoListener implements PushCallInfoContent.CallActionListener {
        @Override
        public void onCall(String digits, String displayName) {
            VippieApplication.getSipManager().setStartedFromPush(false);
            SipUri uri = SipUri.create(digits, "", displayName, "");
            VippieApplication.makeCall(VippieApplication.getContext(), uri, 1);
            uri.recycle();
            finish();
        }

        @Override
        public void onVideoCall(String digits, String displayName) {
            VippieApplication.getSipManager().setStartedFromPush(false);
            SipUri uri = SipUri.create(digits, "", displayName, "");
            VippieApplication.makeCall(VippieApplication.getContext(), uri, 2);
            uri.recycle();
            finish();
        }

        @Override
        public void onFreeSms(String digits, String displayName) {
            openMessages(0, digits, displayName);
            finishPushActivity(false);
        }
    }

    private class VoiceMailContentListener implements PushVoiceMailContent.VoiceMailListener {
        @Override
        public void onListen(int type, String text) {
            // The type and text arguments are not used; the voicemail screen always opens with
            // type 0.
            openVoicemail();
            finishPushActivity(false);
        }

        @Override
        public void onCall(String digits, String displayName) {
            SipUri uri = SipUri.create(digits, "", displayName, "");
            VippieApplication.makeCall(VippieApplication.getContext(), uri, 1);
            uri.recycle();
            finish();
        }

        @Override
        public void onSms(String digits, String displayName) {
            openMessages(0, digits, displayName);
            // Unlike the attachment path, this ends with a plain finish, so the push-session state
            // in the SIP manager is left as it is.
            finish();
        }
    }

    private class PaymentRequiredListener implements PushPaymentRequiredContent.TopUpListener {
        @Override
        public void onTopUp() {
            openRecharge();
            finish();
        }
    }

    /**
     * Either redirect schedules an automatic jump 4 seconds later and rebinds the close button so
     * that tapping it does the same jump at once. msg.arg1 picks the target (1 is the store page,
     * 2 the feedback form), and the shared what value of 1 lets the click remove the pending
     * message.
     */
    private class FeedbackContentListener implements PushFeedbackContent.FeedbackListener {
        public void openMarket() {
            LogFacade.debug("Redirection to Market");
            final String pname =VippieApplication.getAppPackageName();
            final Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + pname));
            PushNotificationActivity.this.startActivity(marketIntent);
        }

        public void openFeedbackForm() {
            LogFacade.debug("Redirection to FeedbackActivity");
            PushNotificationActivity.this.startActivity(new Intent(context, FeedbackActivity.class));
        }

        @Override
        public void onFeedbackRedirect() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 2;
            delayHandler.sendMessageDelayed(msg, 4000); //4 sec
            // Replaces the plain close listener set in onCreate, so closing now also opens the
            // target and passes finishApp true.
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delayHandler.removeMessages(1);
                    openFeedbackForm();
                    finishPushActivity(true);
                }
            });
        }

        @Override
        public void onMarketRedirect() {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 1;
            delayHandler.sendMessageDelayed(msg, 4000); //4 sec
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    delayHandler.removeMessages(1);
                    openMarket();
                    finishPushActivity(true);
                }
            });
        }

        /**
         * Created with the listener in onCreate, so this handler is bound to the main thread and
         * the delayed jump runs on the UI thread. If the activity is already finishing, the jump
         * is skipped, so a dialog that is closing does not open another screen afterward.
         */
        private Handler delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                switch (msg.arg1) {
                    case 1:
                        openMarket();
                        finishPushActivity(true);
                        break;

                    case 2:
                        openFeedbackForm();
                        finishPushActivity(true);
                        break;

                }
            }

        };

    }

    /**
     * Every panel is looked up and given its listener up front. onNewIntent then hides all of them
     * and shows the one that matches the current type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenWakeHelper.keepScreenOn(this);
        setContentView(R.layout.push_notification_dialog);
        // Kept for string lookups and for the feedback intent built inside the listener.
        context = this;
        //button to close push notofication
        closeButton = (ImageView)findViewById(R.id.message_notification_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishPushActivity(fromPushIntent);
            }
        });

        //message
        messageContent = (PushMessageContent)findViewById(R.id.push_message_content);
        messageContent.setListener(new MessageContentListener());
        //call info
        callInfoContent = (PushCallInfoContent)findViewById(R.id.push_call_info_content);
        callInfoContent.setListener(new CallInfoListener());
        //voice mail
        voiceMailContent = (PushVoiceMailContent)findViewById(R.id.push_voicemail_content);
        voiceMailContent.setListener(new VoiceMailContentListener());

        //social
        socialContent = (PushSocialContent)findViewById(R.id.push_social_content);
        socialContent.setListener(new CallInfoListener());
        //payment
        paymentContent = (PushPaymentRequiredContent)findViewById(R.id.push_payment_content);
        paymentContent.setListener(new PaymentRequiredListener());
        //feedback
        feedbackContent = (PushFeedbackContent)findViewById(R.id.push_feedback_content);
        feedbackContent.setListener(new FeedbackContentListener());
        //text indicating status of call
        callStatusText = (TextView)findViewById(R.id.call_status);

        Intent intent = getIntent();
        // When the activity is re-created, play_notification is copied from the saved first_shown
        // flag. onSaveInstanceState always stores that flag as false, so a re-created dialog hands
        // play_notification=false to the panels through the same intent.
        if (savedInstanceState != null) {
            intent.putExtra("play_notification", savedInstanceState.getBoolean("first_shown", true));
        }
        // Sends the launching intent down the same path that later intents take.
        onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("first_shown", false);
    }

    protected void cancelTimeout() {
        // All pending timeout messages share this what value, so one call removes every timeout
        // that startTimeout has posted.
        timeoutHandler.removeMessages(PushNotificationActivity.MESSAGE_PERFORM_CANCEL_TIMEOUT);
    }

    protected void startTimeout() {
        // Each call posts another message 10000 ms ahead. Repeated intents therefore stack timers
        // until cancelTimeout removes them all.
        Message msg = timeoutHandler.obtainMessage(PushNotificationActivity.MESSAGE_PERFORM_CANCEL_TIMEOUT);
        timeoutHandler.sendMessageDelayed(msg, 10000L);
    }

    protected void acquireWakeLock() {
        acquireLock();
    }

    /**
     * Runs when the timer fires; it releases the wake lock taken in onNewIntent.
     */
    protected void onTimeout() {
        releaseLock();
    }

    /**
     * For example, a session started from push with finishApp true and the app not running leads
     * to exitApp. Started from push with finishApp false, or with the app running, it leads to
     * onPushFinished. If the session was not started from push, nothing happens beyond finish.
     */
    protected void finishPushActivity(boolean finishApp) {
        LogFacade.debug("PushNotificationActivity finishPushNotificationActivity closeService: " +finishApp + " enable keyguard after finish if was one before");
        // Runs before finish so the dispatcher holds no call listener once the dialog closes.
        VippieApplication.getSipManager().getEventDispatcher().setCallListener(null);
        this.finish();

        boolean isAppRunning = VippieApplication.isAppRunning();
        boolean startedFromPush = VippieApplication.getSipManager().isStartedFromPush();

        LogFacade.debug(String.format("PushNotificationActivity finishPushNotificationActivity isAppRunning:%b startedFromPush:%b", isAppRunning, startedFromPush));

        if (startedFromPush){
            if (finishApp && !isAppRunning) { //if no user session send stop service
                VippieApplication.exitApp();
            } else {
                VippieApplication.onPushFinished();
            }
        }
    }

    private static final int MESSAGE_PERFORM_CANCEL_TIMEOUT = 1;

    /**
     * When the timer fires and the activity is not already finishing, the dialog closes with
     * finishApp true. The wake lock is released in both cases.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PERFORM_CANCEL_TIMEOUT:
                    if (!isFinishing()) {
                        finishPushActivity(true);
                    }
                    onTimeout();
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra, the default of 1 shows the message panel.
        int pushInfoType = intent.getIntExtra("push_notification_type", 1);
        // Type 5, the feedback panel, skips screen-on, the wake lock and the timer, so it stays up
        // with no auto-close.
        if (pushInfoType != 5) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.acquireWakeLock();
            this.startTimeout();
        }

        if (intent.getAction() == null) {
            fromPushIntent = false;
        } else if (intent.getAction().equals("ACTION_PUSH_NOTIFICATION_INTENT")) {
            fromPushIntent = true;
        }

        // Hides every panel and clears both SIP listeners before showing the new one, so an intent
        // that arrives while the dialog is open replaces its content.
        hideAllContent();
        // Types outside 0 to 5 leave every panel hidden and the status text unchanged.
        switch (pushInfoType) {
            case 0:
                callInfoContent.setNotificationContentFromIntent(intent);
                callInfoContent.setVisibility(View.VISIBLE);
                showIncomingOrMissedStatus(intent);
                break;
            case 1:
                messageContent.setNotificationContentFromIntent(intent);
                messageContent.setVisibility(View.VISIBLE);
                callStatusText.setText(context.getString(R.string.push_notyfication_sms));
                break;
            case 2:
                voiceMailContent.setNotificationContentFromIntent(intent);
                voiceMailContent.setVisibility(View.VISIBLE);
                callStatusText.setText(context.getString(R.string.push_notyfication_voicemail));
                break;
            case 3:
                socialContent.setNotificationContentFromIntent(intent);
                socialContent.setVisibility(View.VISIBLE);
                callStatusText.setText(context.getString(R.string.push_notyfication_social));
                break;
            case 4:
                paymentContent.setNotificationContentFromIntent(intent);
                paymentContent.setVisibility(View.VISIBLE);
                callStatusText.setText(context.getString(R.string.push_notyfication_payment));
                break;
            case 5:
                feedbackContent.setNotificationContentFromIntent(intent);
                feedbackContent.setVisibility(View.VISIBLE);
                String feedbackTitleFormat = context.getString(R.string.push_notyfication_feedback);
                // The feedback string is a format string that receives the app name.
                String status = String.format(feedbackTitleFormat, context.getString(R.string.app_name));
                callStatusText.setText(status);
                break;
        }
    }

    private void showIncomingOrMissedStatus(Intent intent) {
        // PushIntentUtils.CallFlags decides from the "key" extra whether the call was incoming or
        // missed.
        if (PushIntentUtils.CallFlags.isIncoming(intent.getStringExtra("key"))) {
            this.callStatusText.setText(context.getString(R.string.push_notyfication_incoming));
        } else {
            this.callStatusText.setText(context.getString(R.string.push_notyfication_missed));
        }
    }

    private void hideAllContent() {
        messageContent.setVisibility(View.GONE);
        callInfoContent.setVisibility(View.GONE);
        voiceMailContent.setVisibility(View.GONE);
        socialContent.setVisibility(View.GONE);
        paymentContent.setVisibility(View.GONE);
        feedbackContent.setVisibility(View.GONE);

        VippieApplication.getSipManager().getEventDispatcher().setCallListener(null);
        VippieApplication.getSipManager().getEventDispatcher().setMessageListener(null);
    }




    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The lock is released and pending timeouts are removed before teardown, so the timeout
        // handler cannot call finishPushActivity on a destroyed activity.
        releaseLock();
        this.cancelTimeout();
        super.onDestroy();
        VippieApplication.getSipManager().getEventDispatcher().setCallListener(null);
        VippieApplication.getSipManager().getEventDispatcher().setMessageListener(null);


    }

    /**
     * While wakeLock is set, a second call does nothing, so at most one lock is held. If creating
     * or acquiring the lock fails, the error is logged and the dialog carries on without it.
     */
    protected void acquireLock() {
        if (wakeLock == null) {
            LogFacade.debug("Calling: acquiring WakeLock");
            try {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Softphone");
                wakeLock.acquire();
                LogFacade.info("Calling: acquired WakeLock");
            } catch (Exception e) {
                LogFacade.warning("Calling: error acquiring WakeLock: " + e);
            }
        }
    }

    /**
     * Any release error is logged and the field is cleared anyway, so the next acquireLock creates
     * a fresh lock.
     */
    protected void releaseLock() {
        if (wakeLock != null) {
            LogFacade.debug("Calling: Releasing WakeLock");
            try {
                wakeLock.release();
                LogFacade.info("Calling: Released WakeLock");
            } catch (Exception e) {
                LogFacade.warning("Calling: error releasing WakeLock: " + e);
            }
            wakeLock = null;
        }
    }

    public void openVoicemail() {
        Intent voiceMailIntent = new Intent(VippieApplication.getContext(), MainVoicemailActivity.class);
        voiceMailIntent.putExtra("type", 0);
        startActivity(voiceMailIntent);
    }

    public void openRecharge() {
        Intent rechargeIntent = new Intent(getApplicationContext(), RechargeActivity.class);
        startActivity(rechargeIntent);
    }

    /**
     * CLEAR_TOP makes an existing MessagesActivity in the task receive this intent after the
     * activities above it are closed.
     */
    public void openMessages(final int type, final String digits, final String displayName) {
        NotificationHelper.clearMessageNotification(VippieApplication.getContext());
        Intent messFragIntent = new Intent(VippieApplication.getContext(),MessagesActivity.class);
        messFragIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MessagesActivity.putAddressExtra(messFragIntent, displayName);
        MessagesActivity.putMessagesType(messFragIntent, type);
        MessagesActivity.putLoginExtra(messFragIntent, digits);
        startActivity(messFragIntent);
    }

    /**
     * AddressUtil receives this handler as its listener and reports back through onSubmit or
     * onRemove. senderName is stored before dispatch because onSubmit reads it, and synchronized
     * keeps a second queueMessage from overwriting it during that dispatch.
     */
    private class OutgoingMessageHandler implements MessageActionListener {
        private final AddressUtil messageProcessor = new AddressUtil();
        private String senderName;

        public synchronized void queueMessage(String address, String senderName) {
            this.senderName = senderName;
            messageProcessor.dispatchAddress(address, this);
        }

        @Override
        public void onRemove(String address) {
            LogFacade.error("MessagesActivity - unresolved address: " + address);
        }

        @Override
        public void onSubmit(String address) {
            final SipUri uri = SipUri.parse(address);

            final String confirmationId = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId();
            // If creating the message yields null, nothing is sent.
            final com.jalvatra.messages.Message message = MessageFactory.createTextMessage(uri.getDisplayName(), senderName, uri.getUser(), 0, false, confirmationId);

            if (message == null) {
                return;
            }

            LogFacade.verbose(String.format("Sending message to: %s, but added by %s", address, uri.getDisplayName()));

            try {
                // The content is the message's Vippie confirmation id followed by the
                // tilde-escaped text. The plain confirmation id is passed to sendMessage
                // separately.
                boolean result = sendSipMessage(uri, message.getVippieConfirmationId() + TildeEscaper.escape(senderName), message.getConfirmationId());

                LogFacade.verbose(String.format("SIP message sent: %b", result));

                if (result) {
                    // The message notification is cleared only after a successful send.
                    NotificationHelper.clearMessageNotification(getApplicationContext());
                }
            } catch (Exception e) {
                LogFacade.warning("Error while sending message: " + e);
            }
        }
    }

    private final OutgoingMessageHandler messageHandler = new OutgoingMessageHandler();

    /**
     * Null or blank content returns false without sending. The contact is normalized by a round
     * trip through the application's address string. Message format 1 builds a CPIM message with
     * the registered account as the second party and the current time, leaving remote null when
     * there is no registration. Any other format sends text/plain.
     */
    private boolean sendSipMessage(SipUri contact, String content, String confirmationId) {
        if ((content == null) || (content.trim().equals(""))) {
            return false;
        }
        MessageManager.InstantMessage message = null;

        contact = VippieApplication.toSipUri(VippieApplication.toAddressString(contact));

        if (VippieApplication.getSettings().getMessageFormat() == 1) {
            LogFacade.debug("Send message format: Message/CPIM");
            SipUri remote = null;
            SipRegistration sipRegistration = VippieApplication.getSipManager().getRegistration();

            if (sipRegistration != null) {
                remote = new SipUri(sipRegistration.user, sipRegistration.domain, sipRegistration.displayName, "");
            }

            CpimMessageHandler cpimMessageHandler = new CpimMessageHandler();
            message = cpimMessageHandler.buildCpimMessage(contact, remote, Calendar.getInstance().getTime(), content);
        } else {
            LogFacade.debug("Send message format: Text/Plain");
            message = new MessageManager.InstantMessage("text/plain", contact, null, content);
        }

        return VippieApplication.getSipManager().getMessageManager().sendMessage(message, confirmationId);
    }

    @Override
    public void finish() {
        super.finish();
        // Swaps the default close animation for a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
