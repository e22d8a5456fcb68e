/*
 * Fills the call part of a push notification and passes the user's choices on. After inflation,
 * onFinishInflate looks up the views and attaches click handlers. setNotificationContentFromIntent
 * then reads the caller extras and shows the caller's name and avatar. It either starts ringing
 * (key "ic") or shows the call-back actions and plays the new-message sound. The three action
 * buttons hand the stored caller address and international display address to the
 * CallActionListener set with setListener.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.sip.SipCall;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.push.PushIntentUtils;
import unique.packagename.sip.SipServersManager;

public class PushCallInfoContent extends PushNotificationContent {

	private ImageView avatarView;
	private Context appContext;
	private TextView displayNameView;
	private ImageView callImageView;
	private TextView unusedLabelView;
	private LinearLayout actionsLayout;
	private ImageButton voiceCallButton;
	private ImageButton videoCallButton;
	private ImageButton freeSmsButton;
	/**
	 * Receives button taps. It must be set before the user can tap, because the click handlers
	 * call it directly.
	 */
	private CallActionListener listener;
	private String callerImage;
	/**
	 * SIP address from extra "cl"; passed as the address argument of every listener call.
	 */
	private String callerAddress;
	/**
	 * Display address from "cdn" after conversion to international form; passed as the display
	 * name argument of listener calls.
	 */
	private String displayAddress;

	

	public PushCallInfoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
	}
	
	public PushCallInfoContent(Context context) {
		super(context);
		appContext = context;
	}
	
	public PushCallInfoContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context;
	}
	
	/**
	 * Views and the listener are null after this, so setNotificationContentFromIntent must not run
	 * after the view is detached.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		avatarView = null;
		displayNameView = null;
		callImageView = null;
		unusedLabelView = null;
		actionsLayout = null;
		voiceCallButton = null;
		videoCallButton = null;
		freeSmsButton = null;
		listener = null;
	}

	/**
	 * A button missing from the layout is skipped, so the layout may leave out any of the three
	 * actions.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatarView = (ImageView) findViewById(R.id.call_avatar);
		displayNameView = (TextView) findViewById(R.id.push_call_info_display_name);
		callImageView = (ImageView) findViewById(R.id.push_call_info_call_image);
		
		actionsLayout = (LinearLayout) findViewById(R.id.push_missied_call_info_actions);
		
		voiceCallButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_call);
		if (voiceCallButton != null) {
			voiceCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onCall(callerAddress, displayAddress);
				}
			});
		}

		videoCallButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_video_call);
		if (videoCallButton != null) {
			videoCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onVideoCall(callerAddress, displayAddress);
				}
			});
		}
		
		freeSmsButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_freesms);
		if (freeSmsButton != null) {
			freeSmsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onFreeSms(callerAddress, displayAddress);
				}
			});
		}
	}
	
	public void setListener(CallActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Needs onFinishInflate to have run, since displayNameView and actionsLayout are used without
	 * checks.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent pushIntent) {
		callerAddress = pushIntent.getStringExtra("cl");
		callerImage = pushIntent.getStringExtra("ci");
		displayAddress = pushIntent.getStringExtra("cdn");
		// Keeps the unconverted "cdn" value. The avatar lookup below uses this form, while the
		// name lookup uses the international one.
		String otherPartyAddress = displayAddress;
		displayAddress = SipServersManager.toInternationalNumber(displayAddress);
		String displayName = VippieApplication.getDisplayName(displayAddress);
		displayNameView.setText(displayName);
		
		
		// checking its incoming or not
		if(PushIntentUtils.CallFlags.isIncoming(pushIntent.getStringExtra("key")) ) {
			// Reached only for key "ic". For "mc", a missing key or any other value, the else
			// branch runs and shows the actions instead.
			actionsLayout.setVisibility(View.GONE);
			
			// A push has no call object yet; the ringtone needs none.
			VippieApplication.getSipManager().getVideoController().startRinging((SipCall)null);
			
			
		}else {
			// Non-incoming pushes, such as a missed call, play the new-message sound rather than a
			// ringtone.
			VippieApplication.getSipManager().getVideoController().onNewMessage();
			actionsLayout.setVisibility(View.VISIBLE);
		}
		setAvatar(avatarView, otherPartyAddress);
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_call_info_content;
	}

	/**
	 * Callbacks for the three action buttons; each gets the caller's SIP address and the
	 * international display address.
	 */
	public interface CallActionListener {
		public void onCall(String address, String displayName);
		public void onVideoCall(String address, String displayName);
		public void onFreeSms(String address, String displayName);
	}
}
