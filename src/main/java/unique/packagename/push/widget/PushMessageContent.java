/*
 * Shows an incoming chat message in a push notification and lets the user reply, call or open it
 * from there. onFinishInflate finds the views, wires the buttons to a MessageActionListener and
 * keeps the reply button disabled until the reply field holds text.
 * setNotificationContentFromIntent then reads the sender, text and message id, picks an attachment
 * type and fills the icon and body to match. An attachment gets a label for image, video, audio or
 * location; a plain message gets its formatted text with emoticons. It also stamps the arrival
 * time, may play the new-message sound and sets the avatar.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.messages.EmoticonImageGetter;
import unique.packagename.messages.MessageHtmlFormatter;
import unique.packagename.messages.TildeEscaper;
import unique.packagename.messages.TildeMatcher;
import unique.packagename.push.PushIntentUtils;
import unique.packagename.sip.SipServersManager;

public class PushMessageContent extends PushNotificationContent {
	private ImageView avatarView;
	private ImageView attachmentIcon;
	private TextView unusedLabelView;
	private TextView fromView;
	private TextView bodyView;
	private TextView timeView;
	private EditText replyEditText;
	private ImageButton replyButton;
	private ImageButton vippieCallButton;
	private ImageButton videoCallButton;
	/**
	 * Gets every user action. It must be set before any tap, since the handlers call it without a
	 * check.
	 */
	private MessageActionListener listener;
	private Context appContext;
	/**
	 * Sender from "cdn" after conversion to international form.
	 */
	private String displayName;
	/**
	 * Sender SIP address from extra "cl"; passed to the reply, call and open handlers.
	 */
	private String address;
	/**
	 * Nothing in this class changes it, so onOpenAttachment always receives 0 from here.
	 */
	private int messageKind = 0;
	/**
	 * Attachment code: -1 text, 0 image, 1 video, 2 audio, 3 location. Any other value is shown as
	 * text by the default branch.
	 */
	private int attachmentType;
	private String messageText; //NOPMD
	private String messageId;

	public PushMessageContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context;
	}

	public PushMessageContent(Context context) {
		super(context);
		appContext = context;
	}
	
	public PushMessageContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		avatarView = null;
		unusedLabelView = null;
		fromView = null;
		bodyView = null;
		timeView = null;
		replyEditText = null;
		replyButton = null;
		vippieCallButton = null;
		videoCallButton = null;
		listener = null;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatarView = (ImageView) findViewById(R.id.call_avatar);
		fromView = (TextView) findViewById(R.id.push_message_notification_from);
		bodyView = (TextView) findViewById(R.id.push_message_notification_message_body);
		// Tapping the body opens the message, whatever its attachment type.
		if(bodyView != null ) {
			bodyView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onOpenAttachment(messageKind, displayName, address);
				}
			});
		}
		attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);
		timeView = (TextView) findViewById(R.id.push_message_notification_time);
		replyEditText = (EditText) findViewById(R.id.push_message_notification_reply_msg_text);
		if (replyEditText != null) {
			replyEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Sending is enabled only while the field holds at least one character, so
					// deleting the last character disables it again.
					if (s.length() > 0) {
						enableReply();
					}
					else {
						disableReply();
					}
				}
			});
			replyEditText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					listener.onReplyFocus();
				}
			});
		}
		replyButton = (ImageButton) findViewById(R.id.push_message_notification_reply_btn);
		if (replyButton != null) {
			replyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the field's current text. The field is not cleared here.
					String message = replyEditText.getText().toString();
					LogFacade.debug("Mesage SEND: address: "+address+" displayname: "+displayName); //$NON-NLS-1$ //$NON-NLS-2$
					listener.onSendReply(address, displayName, message);
				}
			});
		}
		vippieCallButton = (ImageButton) findViewById(R.id.push_message_vippie_call);
		if (vippieCallButton != null) {
			vippieCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					listener.onCall(address, displayName);
				}
			});
		}
		
		videoCallButton = (ImageButton) findViewById(R.id.push_message_video_call);
		if (videoCallButton != null) {
			videoCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onVideoCall(address, displayName);
				}
			});
		}
		
		// Starts disabled because the watcher fires only on changes, not on the field's initial
		// empty state.
		disableReply();
	}

	private void enableReply() {
		if (replyButton != null) {
			replyButton.setEnabled(true);	
		}
	}
	
	private void disableReply() {
		if (replyButton != null) {
			replyButton.setEnabled(false);	
		}
	}

	public void setListener(MessageActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Needs onFinishInflate to have run: fromView, bodyView and timeView are used without checks.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent pushIntent) {
		this.address = pushIntent.getStringExtra("cl");
		this.messageText = pushIntent.getStringExtra("message");
		this.messageId = pushIntent.getStringExtra("id");
		// The message id is passed on only when the push carries one.
		if(messageId != null) {
			VippieApplication.handleMessageId(messageId);
		}
		this.displayName = pushIntent.getStringExtra("cdn");
		// The raw "cdn" value is kept for the avatar. The name lookup and the listener use the
		// international form.
		final String otherPartyAddress = displayName;
		displayName = SipServersManager.toInternationalNumber(displayName);
		String displayText = VippieApplication.getDisplayName(displayName);
		fromView.setText(displayText);
		updateTimestamp();
		
		// Intents with no action carry the type as an int extra, -1 when absent. Push intents
		// carry it in "key": "gm" gives 0, "lm" gives 3, and "tm" or an unknown key gives -1. With
		// any other action, attachmentType keeps its earlier value, which is 0 on first use.
		if(pushIntent.getAction()==null) {
			attachmentType = pushIntent.getIntExtra("extra_message_att_type", -1);
		}
		
		else if(pushIntent.getAction().equals("ACTION_PUSH_NOTIFICATION_INTENT")) {
			attachmentType = PushIntentUtils.AttachmentTypes.getAttachmentType(pushIntent.getStringExtra("key"));
		}
	
		// Example: key "vm" gives 1, so the movie icon and the video label are shown and the
		// message text is not used.
		switch (attachmentType) {
		case 3:
			showLocationThumbnail();
			break;
		case 0:
			if (attachmentIcon != null) {
				attachmentIcon.setVisibility(View.VISIBLE);
				attachmentIcon.setImageResource(R.drawable.att_conv_image);
			}
			bodyView.setText(appContext.getString(R.string.image_attachment));
			break;
		case 1:
			if (attachmentIcon != null) {
				attachmentIcon.setVisibility(View.VISIBLE);
				attachmentIcon.setImageResource(R.drawable.att_conv_movie);
			}
			bodyView.setText(appContext.getString(R.string.video_attachment));
			break;
		case 2:
			if (attachmentIcon != null) {
				attachmentIcon.setVisibility(View.VISIBLE);
				attachmentIcon.setImageResource(R.drawable.att_conv_music);
			}
			bodyView.setText(appContext.getString(R.string.audio_attachment));
			break;
		case -1:
		default:
			// A missing message becomes empty text, so the prefix and tilde checks below always
			// get a string.
			if (messageText == null) {
				messageText = "";
			}
			// was location update, not a message
			if (messageText.startsWith("~[LOC J:\'")) {
				// Text that starts with the location marker is shown as a location, the same as
				// type 3.
				showLocationThumbnail();
				break;
			}
			if (attachmentIcon != null) {
				attachmentIcon.setVisibility(View.GONE);
			}
			// When TildeMatcher reports a single tilde, a notice replaces the text. Otherwise the
			// text is unescaped, turned into HTML and rendered with emoticon images.
			if(TildeMatcher.containsSingleTilde(messageText)) {
				bodyView.setText(R.string.messages_unsupported_operation);
			}
			else {
			    String unescapedText = TildeEscaper.unescape(messageText);
			    String formattedMessage = MessageHtmlFormatter.format(unescapedText);
			    bodyView.setText(Html.fromHtml(formattedMessage, new EmoticonImageGetter(appContext), null));
			}
		}
		// The sound plays unless the intent sets "play_notification" to false.
		boolean shouldPlayNotificationSound = pushIntent.getBooleanExtra("play_notification", true);
		if (shouldPlayNotificationSound) {
			VippieApplication.getSipManager().getVideoController().onNewMessage();
		}
		setAvatar(avatarView, otherPartyAddress);
	}

	/**
	 * Used for type 3 and for text with the location marker. It shows the map icon and a label
	 * instead of the text.
	 */
	protected void showLocationThumbnail() {
		if (attachmentIcon != null) {
			attachmentIcon.setVisibility(View.VISIBLE);
			attachmentIcon.setImageResource(R.drawable.att_conv_map);
		}
		bodyView.setText(appContext.getString(R.string.msg_threads_gps_thumbnail));
	}

	/**
	 * Shows the device's local time in 24-hour form with two digits for each part, so 9:05 shows
	 * as "09:05".
	 */
	protected void updateTimestamp() {
		Time time = new Time();
		time.setToNow();
		timeView.setText(String.format("%02d:%02d", time.hour, time.minute));
		timeView.setVisibility(View.VISIBLE);
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_message_content;
	}
	
	/**
	 * onOpenAttachment takes displayName before address, the reverse order of the other methods.
	 */
	public interface MessageActionListener {
		public void onReplyFocus();
		public void onSendReply(String address, String displayName, String message);
		public void onCall(String address, String displayName);
		public void onOpenAttachment(int messageKind, String displayName, String address);
		public void onVideoCall(String address, String displayName);
	}
}
