/*
 * Drives the in-call screen for SIP calls. On activation it inflates a view stub once; after that,
 * each call-state update rebinds the buttons to the current active call and refreshes the name,
 * avatar, timer, icons and visibility, and it refreshes or closes the options popup. A Handler
 * subclass defers hiding of the overlay controls, for example three seconds after a tap while
 * video shows, and the dialpad and popup cancel that hide while they are open. Contact pickers for
 * adding and transferring calls are started for a result and are closed again when the active call
 * changes or the screen is deactivated. activate() must inflate the views before most refresh
 * methods run, because those methods write straight into the looked-up views.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.Conference;
import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipUri;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.AvatarLoader;
import unique.packagename.contacts.ContactsActivity;
import unique.packagename.contacts.ContactsActivityPopup;
import unique.packagename.dialer.widget.CallQualityContent;
import unique.packagename.dialer.widget.CallSrtpContent;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.dialer.widget.IncomingCallOperations;
import unique.packagename.dialer.widget.VideoContent;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.messages.MessagesActivityAttachmentsCalling;
import unique.packagename.messages.MessagesActivityCalling;
import unique.packagename.sip.GsmCallUtils;
import unique.packagename.ui.HorizontalListView;
import unique.packagename.widget.AnchorPopup;

/**
 * Builds on CallSessionState, whose getActiveCall, getCalls and isActive supply the call state
 * read here. Each of activate, deactivate, reset, setCallState and onActivityResult also calls the
 * superclass version around its own view work.
 */
public class ActiveCallContent extends CallSessionState {

    /**
     * Posts delayed show and hide messages for the overlay views and is also handed to the call
     * list adapter and the avatar loader. cancelVisibility removes only messages with what 1, so
     * the video-button re-enable runnable posted on this handler is left in place.
     */
    CallHandler callHandler = new CallHandler();

    private HorizontalListView topCallsList;
    private View activeCallInfoPanel;

    private ImageView avatar;
    private RelativeLayout avatarContainer;
    private TextView uriText;
    private Chronometer callTimer;
    private View operationsPanel;
    private View bottomPanel;
    private CallQualityContent callQuality;

    private ImageButton speakerButton, micButton, holdButton;
    private ImageButton chatButton;
    private ImageButton attachmentButton;
    private ImageButton acceptButton, endButton;
    private ImageButton acceptVideoButton;
    private ImageView background;
    private VideoContent videoContent;
    private Dialpad dialpad;
    private IncomingCallOperations incomingCallOperations;
    ImageButton enableVideoButton;
    ImageButton moreButton;
    /**
     * Non-null only while a popup created by the more button exists. The dismiss listener sets it
     * back to null, which is what lets the next click open a new popup.
     */
    ActiveCallMenu optionsPopup;
    /**
     * Active call from the previous setCallState. It is compared with the new one to detect a
     * switch, and the attachment and transfer buttons read it.
     */
    private SipCall lastActiveCall;
    SipController sipManager;
    private VideoController audioManager;
    private CallListAdapter callListAdapter;
    /**
     * Set once the view stub is inflated. It guards initViews, and through isInitialized it makes
     * bindCallControls and the visibility setters do nothing before then.
     */
    private boolean viewsInflated;
    private Activity activity;
    private AvatarLoader avatarLoader;
    private CallSrtpContent callSrtp;

    private DialpadCallbacks dialpadListener = new DialpadCallbacks();

    @SuppressWarnings("unused")
    private boolean pinned;

    private AdapterView.OnItemClickListener itemClickListener = new TopCallClickListener();

    /**
     * Only stores the collaborators and builds the list adapter. No views are looked up here; that
     * waits for the first activate().
     */
    public ActiveCallContent(Activity activity, SipController sipManager, VideoController audioManager
            , AvatarLoader avatarLoader) {
        super();
        this.activity = activity;
        this.avatarLoader = avatarLoader;
        this.callListAdapter = new CallListAdapter(activity, sipManager, audioManager, avatarLoader
                , this.activity, callHandler);
        this.sipManager = sipManager;
        this.audioManager = audioManager;

    }

    @Override
    public void activate() {
        // The isActive guard keeps a repeated activation from running the refresh and the entry
        // animation again.
        if (!isActive()) {
            LogFacade.debug("ContentViewActiveCall onShow");

            super.activate();

            // initViews must run before refreshCallViews, because the refresh writes directly into
            // the views found there.
            initViews();
            refreshCallViews();
            boolean animate = true;
            updateVisibleViews(animate);
        }
    }

    private void updateVisibleViews(boolean animate) {
        LogFacade.verbose("ContentViewActiveCall updateVisibleViews onShow:" + animate);

        // Drops any pending timed hide first, so it cannot hide the views that are about to be
        // shown.
        callHandler.cancelVisibility();

        // Panels are shown here before updateIncomingControls, which may hide some of them again
        // for a ringing incoming call. Swapping the order would undo that.
        setViewsVisible(true);
        setBackgroundVisible(true);
        boolean activeVideo = hasActiveVideo();
        setVideoVisible(activeVideo, false);

        // Active video forces the loudspeaker on, and only when it is currently off. Audio calls
        // never switch it off here.
        if (activeVideo && activeVideo != audioManager.isSpeakerOn()) {
            audioManager.setSpeakerOn(activeVideo);
            updateSpeakerIcon();
        }

        SipCall activeCall = getActiveCall();
        if (activeCall != null) {
            updateIncomingControls(activeCall);
            if (callQuality != null) callQuality.startMonitoring(activeCall);
            if (callSrtp != null) callSrtp.startMonitoring(activeCall);
        }

        // The entry animation runs only for audio calls. With video, setVideoVisible has already
        // left the overlay hidden.
        if (animate && !activeVideo) {
            animateIn();
        }
    }

    /**
     * True only for a confirmed call that is video capable. A ringing video call, or no active
     * call at all, gives false.
     */
    private boolean hasActiveVideo() {
        boolean activeVideo = false;
        SipCall activeCall = getActiveCall();
        if (activeCall != null) {
            if (activeCall.isConfirmed() && activeCall.isVideoCapable()) {
                activeVideo = true;
            }
        }
        return activeVideo;
    }

    private void initViews() {
        // A ViewStub can be inflated once and is then removed from the hierarchy, so a second pass
        // would find no stub to inflate.
        if (viewsInflated)
            return;

        viewsInflated = true;
        ViewStub stub = (ViewStub)
                activity.findViewById(R.id.active_call_stub);
        stub.inflate();

        topCallsList = (HorizontalListView) activity.findViewById(R.id.top_calls_list);
        topCallsList.setAdapter(callListAdapter);
        topCallsList.setOnItemClickListener(itemClickListener);

        activeCallInfoPanel = activity.findViewById(R.id.active_call_info_panel);
        avatar = (ImageView) activity.findViewById(R.id.active_call_avatar);
        avatarContainer = (RelativeLayout) activity.findViewById(R.id.active_call_avatar_container);
        uriText = (TextView) activity.findViewById(R.id.active_call_uri);
        callTimer = (Chronometer) activity.findViewById(R.id.active_call_time);

        operationsPanel = activity.findViewById(R.id.active_call_operations);
        speakerButton = (ImageButton) activity.findViewById(R.id.active_call_toggle_speaker);
        micButton = (ImageButton) activity.findViewById(R.id.active_call_toggle_mic);
        holdButton = (ImageButton) activity.findViewById(R.id.active_call_toggle_hold);
        chatButton = (ImageButton) activity.findViewById(R.id.active_call_chat);
        attachmentButton = (ImageButton) activity.findViewById(R.id.active_call_attachment);
        enableVideoButton = (ImageButton) activity.findViewById(R.id.active_call_enable_video);
        moreButton = (ImageButton) activity.findViewById(R.id.active_call_more);

        bottomPanel = activity.findViewById(R.id.active_call_bottom_panel);
        videoContent = (VideoContent) activity.findViewById(R.id.active_call_video_content);
        videoContent.setListener(createScreenTapListener());
        callQuality = (CallQualityContent) activity.findViewById(R.id.active_call_quality);
        callSrtp = (CallSrtpContent) activity.findViewById(R.id.active_call_srtp);
        background = (ImageView) activity.findViewById(R.id.active_call_background);
        endButton = (ImageButton) activity.findViewById(R.id.active_call_end);
        acceptButton = (ImageButton) activity.findViewById(R.id.active_call_accept);
        // The accept buttons and the incoming-call widget start hidden. updateIncomingControls
        // shows them only for an unanswered incoming call.
        acceptButton.setVisibility(View.INVISIBLE);

        acceptVideoButton = (ImageButton) activity.findViewById(R.id.active_call_accept_video);
        acceptVideoButton.setVisibility(View.INVISIBLE);

        incomingCallOperations = (IncomingCallOperations)
                activity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
        incomingCallOperations.setVisibility(View.INVISIBLE);

        dialpad = (Dialpad) activity.findViewById(R.id.calling_dialpad);
        // The in-call dialpad accepts only digits and reports changes to DialpadCallbacks, which
        // turns them into DTMF.
        dialpad.setOnlyDigits(true);
        dialpad.setListener(dialpadListener);
        dialpad.showHideDialpadButton();
    }

    /**
     * Each tap on the video area shows every overlay view and hides them again after three
     * seconds. Cancelling first means several quick taps leave only the hide from the latest tap
     * pending.
     */
    private View.OnClickListener createScreenTapListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show all views
                callHandler.cancelVisibility();
                setViewsVisible(true);
                // but hide them again after a delay
                long delay = TimeUnit.SECONDS.toMillis(3);
                callHandler.scheduleVisibility(false, delay);
            }
        };
    }

    /**
     * Called before the popup or the dialpad opens, so the overlay is not hidden while they are in
     * use.
     */
    final void cancelScheduledHide() {
        callHandler.cancelVisibility();
    }

    /**
     * Only ever hides the attachment, video, more and chat buttons for the matched recipients. The
     * other update methods make them visible again for other calls.
     */
    private void updateGreetingOptions(SipCall activeCall) {
        SipUri sipUri = activeCall.getSipUri();
        if (sipUri.getUser().equals("750") || sipUri.getUser().startsWith("950msg")) {//Greeting or Voicemail
            LogFacade.debug("ContentViewActiveCall: recognize call as Greeting or Voicemail");
            attachmentButton.setVisibility(View.INVISIBLE);
            enableVideoButton.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);
            chatButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebinds every control listener on each refresh. End, accept and the incoming operations act
     * on the captured call. Speaker, mic, hold, chat, attachment and video look up the active call
     * at click time. Nothing is bound until the views exist.
     */
    private void bindCallControls(final SipCall call) {
        if (!isInitialized())
            return;
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(call);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, false);
            }
        });

        acceptVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, true);
            }
        });

        incomingCallOperations.setCallOperationSelectListener(new IncomingCallOperations.OperationSelectListener() {
            @Override
            public void onOperationSelected(View v) {
                int id = v.getId();
                if (id == R.id.call_operation_answer_audio)
                    acceptCall(call, false);
                else if (id == R.id.call_operation_answer_video)
                    acceptCall(call, true);
                else if (id == R.id.call_operation_reject)
                    endCall(call);
            }
        });
        // Answer-with-video and the answering arrows are offered only when the call is a video
        // call.
        boolean videoCall = call.isVideoCall();
        LogFacade.verbose("ContentViewActiveCall isVideoCall: " + videoCall);
        incomingCallOperations.setOperationEnabled(R.id.call_operation_answer_video, videoCall);
        incomingCallOperations.showOperations();
        incomingCallOperations.setAnsweringArrowsVisible(videoCall);

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the loudspeaker and then reads the state back to choose the icon.
                boolean speakerOn = audioManager.isSpeakerOn();
                audioManager.setSpeakerOn(!speakerOn);
                updateSpeakerIcon();
            }
        });
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute is kept per call id, so it applies only to the current active call. With no
                // active call the click does nothing.
                SipCall activeCall = getActiveCall();
                if (activeCall != null) {
                    boolean micMuted = audioManager.isMicMuted(activeCall.getCallId());
                    audioManager.setMicMuted(activeCall.getCallId(), !micMuted);
                    updateMicIcon();
                }
            }
        });

        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipCall activeCall = getActiveCall();
                if (activeCall != null) {
                    // Requests the opposite hold state. The hold icon is not changed here;
                    // updateHoldIcon redraws it on the next refreshCallViews. Controller failures
                    // are logged.
                    boolean callOnHold = activeCall.isOnHold();
                    try {
                        sipManager.setCallHold(activeCall, !callOnHold);
                    } catch (Exception e) {
                        LogFacade.warning("ContentViewActiveCall error call hold: " + e);
                    }
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MessagesActivityCalling.createIntent(activity, getActiveCall().getSipUri());
                activity.startActivity(intent);
            }
        });

        attachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a GSM call, a long toast built from the app name is shown instead of opening
                // the attachment screen.
                if (!GsmCallUtils.isGsmCall(lastActiveCall)) {
                    Intent intent = MessagesActivityAttachmentsCalling.createIntent(activity, getActiveCall().getSipUri());
                    activity.startActivity(intent);
                } else {
                    String message = String.format(activity.getString(R.string.message_not_vippie), activity.getString(R.string.app_name));
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });

        enableVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // After asking the controller to change video, the button is disabled for
                    // 10000 ms and a runnable on callHandler re-enables it, so taps within those
                    // ten seconds are ignored. If setVideo throws, the button stays enabled and
                    // the error is logged.
                    sipManager.setVideo(getActiveCall());
                    enableVideoButton.setEnabled(false);
                    enableVideoButton.setClickable(false);
                    int delay = 10000;
                    callHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (enableVideoButton != null) {
                                enableVideoButton.setEnabled(true);
                                enableVideoButton.setClickable(true);
                            }
                        }
                    }, delay);
                } catch (Exception e) {
                    LogFacade.warning("ContentViewActiveCall error enabling video: " + e);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a popup only when none exists, and cancels the pending hide so the
                // controls stay up while it is open.
                if (optionsPopup == null) {
                    cancelScheduledHide();
                    optionsPopup = new ActiveCallMenu(moreButton);
                    optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            optionsPopup = null;
                            // After dismissal, the timed hide resumes only over video and only
                            // when the dialpad is closed, because an open dialpad keeps the
                            // controls up.
                            if (!isDialpadVisible() && isVideoVisible()) {
                                scheduleHide();
                            }
                        }
                    });
                    // yup, some magic to show popup relative to view.
                    int offsetX = -moreButton.getMeasuredWidth() / 2;
                    int offsetY = -moreButton.getMeasuredHeight() / 2;
                    // Shown with no horizontal offset and a vertical offset of minus half the
                    // button's measured height, for example -48 for a 96 px button.
                    optionsPopup.show(0, offsetY);
                }
            }
        });
    }

    /**
     * Controller failures are logged rather than rethrown, so they never escape a click handler;
     * endCall below does the same.
     */
    private void acceptCall(SipCall call, boolean video) {
        try {
            sipManager.acceptCall(call, video);
        } catch (Exception e) {
            LogFacade.error(String.format("ContentViewActiveCall error accepting active call (video:%b) - e:%s", video, e));
        }
    }

    private void endCall(SipCall call) {
        try {
            sipManager.endCall(call);
        } catch (Exception e) {
            LogFacade.warning("ContentViewActiveCall error ending active call: " + e);
        }
    }

    /**
     * Runs when the active call changes, so a popup built for the old call closes.
     */
    private void dismissOptions() {
        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }
    }

    /**
     * Re-evaluates an open popup's buttons against the new call state. Does nothing when no popup
     * exists.
     */
    private void showOptions() {
        if (optionsPopup != null) {
            optionsPopup.prepare();
        }
    }

    private void updateSpeakerIcon() {
        boolean speakerOn = audioManager.isSpeakerOn();
        // Speaker on selects the _off drawable and speaker off selects the plain one. The mic and
        // hold icons follow the same pattern.
        int res = speakerOn ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;
        speakerButton.setImageResource(res);
    }

    private void updateMicIcon() {
        SipCall activeCall = getActiveCall();
        // With no active call, the icon defaults to the muted look.
        boolean mute = true;
        if (activeCall != null) {
            mute = audioManager.isMicMuted(activeCall.getCallId());
        }
        int res = mute ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;
        micButton.setImageResource(res);
    }

    private void updateHoldIcon() {
        // Assumes an active call exists; refreshCallViews calls this only after its own null
        // check.
        boolean callOnHold = getActiveCall().isOnHold();
        int res = callOnHold ? R.drawable.button_calling_toggle_hold_off : R.drawable.button_calling_toggle_hold;
        holdButton.setImageResource(res);
    }

    private void updateChatButton(SipCall activeCall) {
        // Chat and attachments become INVISIBLE, keeping their layout space, for conferences and
        // for calls not yet confirmed.
        int visibility = View.VISIBLE;
        if (activeCall.isConference() || !activeCall.isConfirmed()) {
            visibility = View.INVISIBLE;
        }
        chatButton.setVisibility(visibility);
    }

    private void updateAttachmentButton(SipCall activeCall) {
        int visibility = View.VISIBLE;
        if (activeCall.isConference() || !activeCall.isConfirmed()) {
            visibility = View.INVISIBLE;
        }
        attachmentButton.setVisibility(visibility);
    }

    /**
     * Visibility and enabled state are decided separately. An unconfirmed call hides the button,
     * and a confirmed conference or GSM call shows it disabled. The background shows the stop icon
     * when the call is already video capable, otherwise the start icon.
     */
    private void updateVideoButton(SipCall call) {
        int visibility = View.INVISIBLE;
        if (call.isConfirmed()) {
            visibility = View.VISIBLE;
        }
        // allow to enable/disable video only for active and non-gsm calls (but not for conference/ringing one)
        boolean enabled = !call.isConference() && !GsmCallUtils.isGsmCall(call);
        if (call.isVideoCapable()) {
            enableVideoButton.setBackgroundResource(R.drawable.button_calling_stop_video);
        } else {
            enableVideoButton.setBackgroundResource(R.drawable.button_calling_start_video);
        }
        enableVideoButton.setVisibility(visibility);
        enableVideoButton.setEnabled(enabled);
    }

    /**
     * The options menu is offered only once the call is confirmed.
     */
    private void updateMoreButton(SipCall call) {
        int visibility = View.VISIBLE;
        if (!call.isConfirmed()) {
            visibility = View.INVISIBLE;
        }
        moreButton.setVisibility(visibility);

    }

    private void updateEndButton(SipCall call) {
        endButton.setVisibility(View.VISIBLE);
    }

    /**
     * For an incoming call that is neither confirmed nor ended, the full-screen answer widget
     * replaces the operations panel, the bottom panel and the end button. Because
     * shouldUseIncomingScreen returns true, the separate accept-button branch is not reached. In
     * every other case the accept buttons and the widget are set to GONE.
     */
    private void updateIncomingControls(SipCall call) {
        if (call.isIncoming() && !call.isConfirmed() && !call.isEnded()) {// incoming call not confirmed yet
            if (shouldUseIncomingScreen()) {
                operationsPanel.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                incomingCallOperations.setVisibility(View.VISIBLE);
            } else {
                acceptButton.setVisibility(View.VISIBLE);
                acceptVideoButton.setVisibility(View.VISIBLE);
                acceptVideoButton.setEnabled(call.isVideoCall());
            }
        } else {
            acceptButton.setVisibility(View.GONE);
            acceptVideoButton.setVisibility(View.GONE);
            incomingCallOperations.setVisibility(View.GONE);
        }
    }

    private boolean shouldUseIncomingScreen() {
        return true;
    }

    /**
     * The top call list slides in with enter_from_left, and the background fades in, along with
     * the video when it is showing. animateInPanels then slides in the avatar container, info
     * panel and operations panel.
     */
    private void animateIn() {

        Animation slideInFromTop = AnimationUtils.loadAnimation(activity, R.anim.enter_from_left);
        topCallsList.startAnimation(slideInFromTop);

        Animation fadeInShort = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        background.startAnimation(fadeInShort);
        if (isVideoVisible()) {
            videoContent.startAnimation(fadeInShort);
        }

        animateInPanels();
    }

    final boolean isVideoVisible() {
        return videoContent.getVisibility() == View.VISIBLE;
    }

    private void animateInPanels() {
        Animation slideInFromRight = AnimationUtils.loadAnimation(activity, R.anim.enter_from_left);
        avatarContainer.startAnimation(slideInFromRight);
        activeCallInfoPanel.startAnimation(slideInFromRight);
        operationsPanel.startAnimation(slideInFromRight);
    }

    @Override
    public void deactivate() {
        if (isActive()) {
            LogFacade.debug("ContentViewActiveCall onHide");
            super.deactivate();
            setViewsVisible(false);
            setBackgroundVisible(false);

            finishCallActivities();
        }
    }

    @Override
    public void reset() {
        if (callQuality != null) callQuality.stopMonitoring();
        if (callSrtp != null) callSrtp.stopMonitoring();
        avatarLoader.cancel();
        finishCallActivities();
        super.reset();
    }

    /**
     * 9998 and 9999 are the request codes used to start the add-call and transfer contact
     * pickers (a support FragmentActivity takes 16-bit codes only).
     */
    private void finishCallActivities() {
        activity.finishActivity(9998);
        activity.finishActivity(9999);
    }

    /**
     * Popup behind the more button. onInit inflates its layout and binds the buttons once. prepare
     * re-evaluates their state and icons and runs again from showOptions on every call update
     * while the popup exists.
     */
    private class ActiveCallMenu extends AnchorPopup {

        private ImageButton addCallButton, transferButton;
        private ImageButton dialpadButton;
        private ImageButton switchCameraButton, recordButton, conferenceButton;

        public ActiveCallMenu(View anchor) {
            super(anchor);
        }

        public void prepare() {
            updateTransferButton();
            reserved();
            updateSwitchCameraButton();
            updateConferenceButton();
        }

        private void reserved() {

        }

        /**
         * Transfer is enabled only for a confirmed, non-conference active call, and the icon
         * mirrors that enabled state.
         */
        private void updateTransferButton() {
            boolean enabled = false;
            SipCall activeCall = getActiveCall();
            if (activeCall != null) {
                if (!activeCall.isConference() && activeCall.isConfirmed()) {
                    enabled = true;
                }
            }
            transferButton.setEnabled(enabled);
            setTransferIcon(enabled);
        }

        private void setTransferIcon(boolean transferEnabled) {
            if (transferEnabled) {
                transferButton.setImageResource(R.drawable.ic_calling_transfer_call);
            } else {
                transferButton.setImageResource(R.drawable.ic_calling_transfer_call_disabled);
            }
        }

        /**
         * Camera switching is listed only while the active call is video capable and the video
         * content reports active video. Otherwise it is GONE and takes no space.
         */
        private void updateSwitchCameraButton() {
            SipCall activeCall = getActiveCall();
            if (activeCall != null && activeCall.isVideoCapable() && videoContent.isVideoActive()) {
                switchCameraButton.setVisibility(View.VISIBLE);
            } else {
                switchCameraButton.setVisibility(View.GONE);
            }
        }

        /**
         * The button is always visible, and its role depends on the active call. On a conference
         * it splits the conference; with multiple eligible calls it merges them; otherwise it is
         * disabled with a greyed icon. A matching click listener is set on each prepare.
         */
        private void updateConferenceButton() {
            conferenceButton.setVisibility(View.VISIBLE);
            conferenceButton.setEnabled(true);
            SipCall activeCall = getActiveCall();
            if (activeCall != null && activeCall.isConference()) {
                conferenceButton.setImageResource(R.drawable.ic_calling_split_conference);
                conferenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // This listener is attached only when prepare saw isConference() true
                            // for the active call, which is why the active call is cast to
                            // Conference.
                            sipManager.endConference((Conference) getActiveCall());
                        } catch (SipController.SipControllerException e) {
                            LogFacade.warning("ContentViewActiveCall ending conference error: " + e);
                        }
                        dismiss();
                    }
                });
            } else if (hasMultipleActiveCalls()) {
                conferenceButton.setImageResource(R.drawable.ic_calling_join_conference);
                conferenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            sipManager.makeConference();
                        } catch (SipController.SipControllerException e) {
                            LogFacade.warning("ContentViewActiveCall make conference error: " + e);
                        }
                        dismiss();
                    }
                });
            } else {
                conferenceButton.setImageResource(R.drawable.ic_calling_join_conference_disabled);
                conferenceButton.setEnabled(false);
            }
        }

        /**
         * prepare runs last because the button fields it reads are assigned only by the bind
         * methods above.
         */
        @Override
        protected void onInit() {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewGroup nw = (ViewGroup) inflater.inflate(R.layout.new_calling_active_call_options, null);
            setContentView(nw);
            setAnimationStyle(R.style.Animations_PopWindowFromBottomRight);
            bindAddCallButton(nw);
            bindTransferButton(nw);
            bindDialpadButton(nw);
            bindSwitchCameraButton(nw);
            bindRecordButton(nw);
            bindConferenceButton(nw);

            prepare();
        }

        private void bindConferenceButton(ViewGroup nw) {
            conferenceButton = (ImageButton) nw.findViewById(R.id.active_call_conference);
        }

        private void bindRecordButton(ViewGroup nw) {
            recordButton = (ImageButton) nw.findViewById(R.id.active_call_record);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, "Not yet implemented", Toast.LENGTH_LONG).show();
                    dismiss();
                }
            });
        }


        private void bindSwitchCameraButton(ViewGroup nw) {
            switchCameraButton = (ImageButton) nw.findViewById(R.id.active_call_switch_camera);
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switchCamera restarts the video through videoContent.startVideo before the
                    // popup closes.
                    switchCamera();
                    dismiss();
                }
            });
        }

        private void bindDialpadButton(ViewGroup nw) {
            dialpadButton = (ImageButton) nw.findViewById(R.id.active_call_dialpad);
            dialpadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialpad is toggled before dismiss, so a dismiss listener that checks
                    // isDialpadVisible already sees it open and schedules no hide.
                    toggleDialpad(true);
                    dismiss();
                }
            });
        }


        private void bindTransferButton(ViewGroup lnw) {
            transferButton = (ImageButton) lnw.findViewById(R.id.active_call_transfer_call);
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call to transfer is held in a static field. The transfer itself happens
                    // in onActivityResult() under request code 9999.
                    BaseCallingActivity.callToTransfer = lastActiveCall;
                    Intent contacts = new Intent(activity, ContactsActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactsActivityPopup.putTitleExtra(activity.getString(R.string.menu_contacts), contacts);
                    ContactsActivity.putTabExtra(contacts, 0);
                    ContactsActivity.putModeExtra(ContactsActivity.ContactsMode.PICK_PHONE_NUMBER_FOR_TRANSFER, contacts);
                    // The same code, 9999, goes into the extras as request_code and into
                    // startActivityForResult, which is how onActivityResult recognises the
                    // transfer pick.
                    contacts.putExtra("request_code", 9999);
                    activity.startActivityForResult(contacts, 9999);
                    activity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
                    dismiss();
                }
            });
        }


        private void bindAddCallButton(ViewGroup lnw) {
            addCallButton = (ImageButton) lnw.findViewById(R.id.active_call_add_call);
            addCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same contact picker as transfer, but in add-call mode; no call is stored for
                    // this pick.
                    Intent contacts = new Intent(activity, ContactsActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactsActivityPopup.putTitleExtra(activity.getString(R.string.menu_contacts), contacts);
                    ContactsActivity.putTabExtra(contacts, 0);
                    ContactsActivity.putModeExtra(ContactsActivity.ContactsMode.PICK_PHONE_NUMBER_FOR_ADD, contacts);
                    // No result handling for 9998 exists in onActivityResult() here.
                    activity.startActivityForResult(contacts, 9998);
                    activity.overridePendingTransition(R.anim.grow_from_bottom,
                            R.anim.shrink_from_bottom);
                    dismiss();
                }
            });
        }

        /**
         * Counts confirmed calls, and separately calls that are video capable or carry the ringing
         * flag. Example: two confirmed audio calls and nothing ringing give active 2 and the other
         * count 0, so the result is true. If either of those calls is video capable, or a third
         * call is ringing, the second count is non-zero and the result is false.
         */
        private boolean hasMultipleActiveCalls() {
            int active = 0, activeOrRinging = 0;
            for (SipCall call : getCalls()) {
                if (call.isConfirmed())
                    active++;
                if (call.isVideoCapable() || call.isRingingFlag())
                    activeOrRinging++;
            }
            // at least two confirmed calls, none of them with video or ringing flag
            return active >= 2 && activeOrRinging == 0;
        }
    }

    /**
     * Built with the no-argument Handler constructor at field initialisation, so it uses the
     * Looper of the thread that creates this object. Message what 1 carries a visibility in arg1.
     */
    class CallHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1:
                    // arg1 equal to View.VISIBLE, which is 0, shows the views; any other value
                    // hides them. For example, scheduleVisibility(false, 3000) stores GONE, so
                    // three seconds later setViewsVisible(false) runs.
                    boolean visible = msg.arg1 == 0;
                    setViewsVisible(visible);
                    break;
                default:
                    break;
            }
        }

        /**
         * Earlier pending messages stay queued; only createScreenTapListener and the other cancel
         * paths remove them.
         */
        public void scheduleVisibility(boolean show, long delayInMillis) {
            int visibility = show ? 0 : View.GONE;
            Message message = Message.obtain(this, 1, visibility, 0);

            sendMessageDelayed(message, delayInMillis);
        }

        public void cancelVisibility() {
            removeMessages(1);
        }
    }

    /**
     * Overlay views use GONE when hidden, so they free their layout space, while
     * setBackgroundVisible uses INVISIBLE. Does nothing before inflation.
     */
    private void setViewsVisible(boolean visible) {
        if (!isInitialized())
            return;

        LogFacade.verbose("ContentViewActiveCall setViewsVisible: " + visible);

        int visibility = visible ? View.VISIBLE : View.GONE;

        topCallsList.setVisibility(visibility);
        avatar.setVisibility(visibility);
        avatarContainer.setVisibility(visibility);

        activeCallInfoPanel.setVisibility(visibility);
        operationsPanel.setVisibility(visibility);
        endButton.setVisibility(visibility);
        bottomPanel.setVisibility(visibility);
    }

    private void setBackgroundVisible(boolean visible) {
        if (!isInitialized())
            return;
        LogFacade.verbose("ContentViewActiveCall setBackgroundVisible: " + visible);

        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        background.setVisibility(visibility);
    }

    private boolean isInitialized() {
        return viewsInflated;
    }

    @Override
    public void setCallState(SipCall[] calls, SipCall activeCall) {
        // callChanged must be computed before lastActiveCall is overwritten. It is true when no
        // call has been seen yet, because isActiveCall returns false for a null lastActiveCall.
        boolean callChanged = !isActiveCall(activeCall);
        this.lastActiveCall = activeCall;
        super.setCallState(calls, activeCall);
        if (isActive()) {
            // active view
            LogFacade.debug(String.format("ContentViewActiveCall onCallsUpdated \ncalls:%s \nactive:%s", Arrays.toString(calls), activeCall));
            refreshCallViews();
            showOptions();
            // Updates from the SIP side redraw in place without replaying the entry animation. On
            // a call switch, open pickers and the popup are closed after the refresh.
            boolean animate = false;
            if (callChanged) {
                finishCallActivities();
                dismissOptions();
            }
            updateVisibleViews(animate);
        }
    }

    /**
     * Compares with equals rather than identity, so the result follows SipCall's equality.
     */
    private boolean isActiveCall(SipCall activeCall) {
        return lastActiveCall != null && lastActiveCall.equals(activeCall);
    }

    private void refreshCallViews() {
        // With no active call nothing is refreshed and the views keep their previous content. The
        // adapter receives the full list with the active call marked, and the video content gets
        // the call only when hasActiveVideo is true, otherwise null.
        SipCall activeCall = getActiveCall();
        if (activeCall != null) {
            callListAdapter.setCalls(getCalls(), activeCall);
            callListAdapter.notifyDataSetChanged();

            SipCall videoCall = hasActiveVideo() ? activeCall : null;
            videoContent.setCall(videoCall);

            bindCallControls(activeCall);
            updateDisplayName(activeCall);
            updateAvatar(activeCall);
            updateTimer(activeCall);
            updateSpeakerIcon();
            updateMicIcon();
            updateHoldIcon();
            updateChatButton(activeCall);
            updateAttachmentButton(activeCall);
            updateVideoButton(activeCall);
            updateMoreButton(activeCall);
            // Runs after the button update methods because it only hides buttons; placed earlier,
            // those methods would show them again.
            updateGreetingOptions(activeCall);
            updateEndButton(activeCall);
        }
    }

    /**
     * Changes the video view's visibility only when it differs. When video is shown, the animate
     * argument becomes the overlay visibility, so the false passed by updateVisibleViews leaves
     * the controls hidden over the video until a tap.
     */
    private void setVideoVisible(boolean visible, boolean animate) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        boolean changed = videoContent.getVisibility() != visibility;
        if (changed) {
            videoContent.setVisibility(visibility);
        }

        if (visible) {
            setViewsVisible(animate);
        }
    }

    /**
     * Conferences show a fixed label. Other calls show the SIP display name formatted by the
     * application helper; a null name is passed through unchanged and leaves the text empty.
     */
    private void updateDisplayName(SipCall activeCall) {
        if (activeCall.isConference()) {
            uriText.setText(R.string.call_state_conference);
        } else {
            String name = activeCall.getSipUri().getDisplayName();
            if (name != null){
                name = VippieApplication.formatDisplayName(name);
            }
            uriText.setText(name);
        }
    }

    /**
     * Shows a placeholder immediately, then asks the loader for the real avatar with an
     * AvatarMatcher for the requested name. A failure is logged and the placeholder stays.
     */
    private void updateAvatar(SipCall call) {
        LogFacade.verbose("ContentViewActiveCall updating avatar for call: " + call);
        if (call == null) {
            return;
        }
        avatar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.avatar_bg_circle));
        if (call.isConference()) {
            avatar.setImageResource(R.drawable.calling_conference_image);
        } else {
            avatar.setImageResource(R.drawable.calling_unknown_image);
            try {
                String disName = call.getSipUri().getDisplayName();
                avatarLoader.retrieve(disName, new AvatarMatcher(disName), avatar, activity, callHandler);
            } catch (Exception e) {
                LogFacade.warning("ContentViewActiveCall error loading avatar: " + e);
            }
        }
    }

    private class AvatarMatcher implements AvatarLoader.UriValidator {
        private String displayName;

        public AvatarMatcher(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns true only while the active call's display name still equals the one stored when
         * the load started; the uri argument is not used in the comparison. With no active call it
         * returns false.
         */
        @Override
        public boolean isValid(String uri) {
            SipCall activeCall = getActiveCall();
            if (activeCall != null) {
                String matchDisplayName = activeCall.getSipUri().getDisplayName();
                return displayName.equals(matchDisplayName);
            }
            return false;
        }
    }

    /**
     * Example of the conversion: wall time 1000000, elapsed realtime 200000 and connect time
     * 940000 give an offset of 800000 and a base of 140000, so the chronometer shows 60 seconds.
     * Unconfirmed calls stop and hide the timer.
     */
    private void updateTimer(SipCall call) {
        Chronometer chronometer = callTimer;
        if (call.isConfirmed()) {
            chronometer.stop();
            // convert the wall-clock connect time to the elapsed-realtime base of the chronometer
            long offset = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
            chronometer.setBase(call.getConnectTime() - offset);
            chronometer.start();
            chronometer.setVisibility(View.VISIBLE);
        } else {
            chronometer.stop();
            chronometer.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on a successful result for 9999. The SipUri in the uri extra is passed to the
     * controller to transfer the current active call. A missing uri does nothing, and any
     * exception, including one from a null data intent, is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogFacade.debug("ContentViewActiveCall onActivityResult:" + data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9999:
                    try {
                        SipUri transferUri = data.getParcelableExtra("uri");
                        LogFacade.debug("ContentViewActiveCall transferring call to uri: " + transferUri);
                        if (transferUri != null) {
                            sipManager.transferCall(getActiveCall(), transferUri);
                        }
                    } catch (Exception e) {
                        LogFacade.error("ContentViewActiveCall error transferring call" + e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean isDialpadVisible() {
        boolean visible = dialpad.getVisibility() == View.VISIBLE;
        return visible;
    }

    /**
     * Cancels the timed hide so the controls stay up while dialling. Vibration and key-tone
     * settings are read again on every show, so changes made elsewhere apply the next time it
     * opens.
     */
    public void showDialpad(boolean animate) {
        if (!isDialpadVisible()) {
            cancelScheduledHide();
            dialpad.setVisibility(View.VISIBLE);
            if (animate) {
                Animation animIn = AnimationUtils.loadAnimation(activity, R.anim.dialpad_animation2);
                dialpad.startAnimation(animIn);
            }
            Settings settings = VippieApplication.getSettings();
            dialpad.setVibration(settings.isVibrationEnabled());
            dialpad.setSounds(settings.isKeyTonesEnabled());
        }
    }


    /**
     * Key feedback is switched off before hiding. Over video, the timed hide is scheduled again
     * because showDialpad cancelled it.
     */
    public void hideDialpad(boolean animate) {
        if (isDialpadVisible()) {
            dialpad.setVibration(false);
            dialpad.setSounds(false);
            if (animate) {
                Animation animOut = AnimationUtils.loadAnimation(activity, R.anim.dialpad_animation);
                dialpad.startAnimation(animOut);
            }
            dialpad.setVisibility(View.GONE);
            if (isVideoVisible()) {
                scheduleHide();
            }
        }
    }

    /**
     * Earlier pending hides are not cancelled here, so more than one can be queued; each of them
     * only hides the views.
     */
    final void scheduleHide() {
        LogFacade.debug("ContentViewActiveCall: schedule hide");
        long delay = TimeUnit.SECONDS.toMillis(3);
        callHandler.scheduleVisibility(false, delay);
    }

    private void switchCamera() {
        videoContent.startVideo();
    }

    /**
     * Shared by the popup's dialpad button, which animates, and the dialpad's own hide request,
     * which does not.
     */
    private void toggleDialpad(boolean animate) {
        if (isDialpadVisible()) {
            hideDialpad(animate);
        } else {
            showDialpad(animate);
        }
    }


    /**
     * Only number changes and hide requests are acted on; the other callbacks have empty bodies.
     */
    private class DialpadCallbacks implements Dialpad.DialpadListener {
        @Override
        public void onNumberChanged(String Number, int numberLength) {
            try {

                // DTMF is sent only when numberLength is 0, and then it is the last character of
                // Number; for example, "12#" sends "#". Controller exceptions are logged.
                if (numberLength == 0) {
                    SipCall activeCall = getActiveCall();
                    int numLen = Number.length();
                    sipManager.sendDtmf(activeCall, Number.substring(numLen - 1, numLen));
                }
            } catch (SipController.SipControllerException e) {
                LogFacade.error(e);
            }
        }

        @Override
        public void onButtonClicked(int result) {

        }

        @Override
        public void onHideRequested() {
            toggleDialpad(false);
        }

        @Override
        public void onRateReceived(CheckRate.RateInfo rate) {

        }

        @Override
        public void onVoicemailRequested() {

        }

        @Override
        public void onSearchResult(boolean found) {

        }


    }

    private class TopCallClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting a call in the top strip asks the controller to make it active. The item is
            // cast to SipCall, and any failure, including a wrong item type, is logged.
            try {
                Object item = parent.getItemAtPosition(position);
                SipCall call = (SipCall) item;
                LogFacade.debug("ContentViewActiveCall setting active call: " + call);
                sipManager.setActiveCall(call);
            } catch (Exception e) {
                LogFacade.warning("ContentViewActiveCall set active call error: " + e);
            }
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }


}
