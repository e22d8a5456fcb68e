/*
 * Push panel for a new voicemail: it shows the caller's formatted name and avatar and offers
 * listen, free call and free SMS buttons. The buttons forward the stored contact login and display
 * name to a VoiceMailListener. onFinishInflate binds the views and buttons, and setListener
 * supplies the listener. setNotificationContentFromIntent reads the cl and cdn extras, fills the
 * name, calls the video controller's onNewMessage and loads the avatar through the superclass's
 * fallback chain. onDetachedFromWindow drops the view and listener references.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class PushVoiceMailContent extends PushNotificationContent {

	private Context context;
	private VoiceMailListener listener;
	private ImageView avatarView;
	private TextView statusText;
	private TextView displayNameText;
	private ImageButton listenButton;
	private ImageButton freeCallButton;
	private ImageButton freeSmsButton;
	private String contactLogin;
	private String contactDisplayName;

	/**
	 * Receives this panel's button presses; the listen button always calls onListen with position
	 * 0 and the contact login.
	 */
	public interface VoiceMailListener {
		public void onListen(int position, String login);

		public void onCall(String address, String name);

		public void onSms(String address, String name);
	}

	public PushVoiceMailContent(Context context) {
		super(context);
		this.context = context;
	}

	public PushVoiceMailContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PushVoiceMailContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		avatarView = null;
		displayNameText = null;
		displayNameText =  null;
		statusText = null;
		listenButton = null;
		freeCallButton = null;
		freeSmsButton = null;
		listener = null;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatarView = (ImageView) findViewById(R.id.call_avatar);
		displayNameText = (TextView) findViewById(R.id.push_voicemail_display_name);
		listenButton = (ImageButton) findViewById(R.id.push_voicemail_listen_btn);
		// Each button is null-checked, so the layout may leave it out; the handlers read
		// contactLogin and contactDisplayName at click time, not when they are wired.
		if (listenButton != null) {
			listenButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onListen(0, contactLogin);
				}
			});
		}
		freeCallButton = (ImageButton) findViewById(R.id.push_voicemail_freecall);
		if (freeCallButton != null) {
			freeCallButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onCall(contactLogin, contactDisplayName);
				}
			});
		}
		freeSmsButton = (ImageButton) findViewById(R.id.push_voicemail_freesms);
		if (freeSmsButton != null) {
			freeSmsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onSms(contactLogin, contactDisplayName);

				}
			});
		}
	}

	public void setListener(VoiceMailListener listener) {
		this.listener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		// A missing extra yields null, and that null display name is then passed on as is to
		// formatDisplayName and setAvatar.
		contactLogin = intent.getStringExtra("cl");
		contactDisplayName = intent.getStringExtra("cdn");
		String displayName = VippieApplication.formatDisplayName(contactDisplayName);
		displayNameText.setText(displayName);
		VippieApplication.getSipManager().getVideoController().onNewMessage();
		// setAvatar resolves the display name to a number to find the cached thumbnail, then falls
		// back to the contact photo or the default icon.
		setAvatar(avatarView, contactDisplayName);
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_voicemail_content;
	}
}
