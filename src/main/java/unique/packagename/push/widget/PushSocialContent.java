/*
 * Push panel for a social event about a contact: it shows the contact's formatted name with an
 * icon for the sender's device platform and offers call, video call and free SMS buttons.
 * onFinishInflate binds the views and wires the buttons to a CallActionListener, which setListener
 * supplies. setNotificationContentFromIntent stores the contact login and display name that the
 * buttons later pass on. The views must be bound before content is set, and the listener must be
 * set before any button is pressed. onDetachedFromWindow drops the view and listener references.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.push.PushIntentUtils;

public class PushSocialContent extends PushNotificationContent {

	private String contactLogin;
	private String contactDisplayName;
	/**
	 * Assigned only after the superclass constructor has already inflated the layout; it is read
	 * later, in onFinishInflate.
	 */
	private Context context;
	private PushCallInfoContent.CallActionListener listener;
	private TextView nameText;
	private LinearLayout actionsLayout;
	private ImageButton callButton;
	private ImageButton videoCallButton;
	private ImageButton smsButton;
	private TextView socialInfoText;

	public PushSocialContent(Context context) {
		super(context);
		this.context = context;
	}

	public PushSocialContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PushSocialContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Clears the view references and the listener once the panel leaves the window; contactLogin
	 * and contactDisplayName keep their values.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		nameText = null;
		socialInfoText = null;
		actionsLayout = null;
		callButton = null;
		videoCallButton = null;
		smsButton = null;
		listener = null;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The info text and the three buttons are null-checked, so the layout may leave any of
		// them out; nameText has no such check and is required by
		// setNotificationContentFromIntent.
		nameText = (TextView) findViewById(R.id.push_call_info_display_name);
		socialInfoText = (TextView) findViewById(R.id.push_social_info_text);
		if (socialInfoText != null) {
			// Puts the app name into the format placeholder of the social text resource.
			String infoText = String.format(context.getString(R.string.push_notification_social_text), context.getString(R.string.app_name));
			socialInfoText.setText(infoText);
		}
		actionsLayout = (LinearLayout) findViewById(R.id.push_social_info_actions);
		callButton = (ImageButton) findViewById(R.id.push_social_vippie_call);
		if (callButton != null) {
			callButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each handler reads contactLogin and contactDisplayName when it is clicked,
					// so it passes the values from the latest setNotificationContentFromIntent
					// call.
					listener.onCall(contactLogin, contactDisplayName);

				}
			});
		}
		videoCallButton = (ImageButton) findViewById(R.id.push_social_vippie_video_call);
		if (videoCallButton != null) {
			videoCallButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onVideoCall(contactLogin, contactDisplayName);
				}
			});
		}
		smsButton = (ImageButton) findViewById(R.id.push_social_vippie_freesms);
		if (smsButton != null) {
			smsButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onFreeSms(contactLogin,contactDisplayName);
				}
			});
		}

	}

	public void setListener(PushCallInfoContent.CallActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		// Extras: cl holds the contact login, cdn the display name and os the sender's platform
		// string; a missing extra yields null.
		contactLogin = intent.getStringExtra("cl");
		contactDisplayName = intent.getStringExtra("cdn");
		String displayName = VippieApplication.formatDisplayName(contactDisplayName);
		nameText.setText(displayName);
		String devicePlatform = intent.getStringExtra("os");
		// PushIntentUtils maps the platform string to a number and getPlatformIcon maps that
		// number to a drawable; an unknown number gives 0, which
		// setCompoundDrawablesWithIntrinsicBounds treats as no drawable, so the name is shown
		// without an icon.
		int platformIconId = getPlatformIcon(PushIntentUtils.DevicePlatform.getPlatform(devicePlatform));
		nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, platformIconId, 0);
		// The shown push plays the notification sound, as the other push panels do.
		VippieApplication.getSipManager().getVideoController().onNewMessage();
	}

	/**
	 * Numbers 0 to 4 select the platform_android, platform_iphone, platform_bb, platform_symbian
	 * and platform_pc drawables in that order; any other value returns 0.
	 */
	private int getPlatformIcon(int platform) {
		switch (platform) {
		case 0:
			return R.drawable.platform_android;
		case 1:
			return R.drawable.platform_iphone;
		case 2:
			return R.drawable.platform_bb;
		case 3:
			return R.drawable.platform_symbian;
		case 4:
			return R.drawable.platform_pc;
		default:
			break;
		}
		return 0;
	}

	@Override
	protected int getNotificationLayout() {
		// Called from the superclass constructor, before this class's fields are set.
		return R.layout.push_notification_social_content;
	}
}
