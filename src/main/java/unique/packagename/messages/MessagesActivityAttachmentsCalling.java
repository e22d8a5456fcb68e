package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Uri;

import unique.packagename.R;
import unique.packagename.messages.widget.CallingMessagesListAdapter;
import unique.packagename.messages.widget.MessageListAdapter;

/**
 * Access messages from Calling for attachments
 *
 */
public class MessagesActivityAttachmentsCalling extends MessagesActivity {
	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#setLayout()
	 */
	@Override
	protected void setLayout() {
		// Replaces the base layout with the attachment variant; the base class is expected to look
		// up its views in this layout.
		setContentView(R.layout.messages_attachments_calling);
	}

	/**
	 * Static method for creating MessagesActivityAttachmentsCalling intent with Calling user intent extras
	 * @param context
	 * @param sipAlias
	 * @return intent
	 */
	public static Intent createIntent(Context context, Uri sipAlias) {
		Intent intent = new Intent(context, MessagesActivityAttachmentsCalling.class);
		// The display name is used as the conversation address and the user part as the login. A
		// null sipAlias throws here.
		putAddressExtra(intent, sipAlias.getDisplayName());
		putMessagesType(intent, Message.determineMessageTypeFromUriScheme(sipAlias));
		putLoginExtra(intent, sipAlias.getUser());
		// This extra is the only difference from MessagesActivityCalling.createIntent.
		putAttachmentExtra(intent);

		return intent;
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#createAdapter()
	 */
	@Override
	protected MessageListAdapter createAdapter() {
		// Left empty so the base class cannot change the title of the hosting screen.
		return new CallingMessagesListAdapter(this);
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#setTitleRes(int)
	 */
	@Override
	protected void setTitleRes(int resId) {
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#setTitle(java.lang.String)
	 */
	@Override
	protected void setTitle(String text) {
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#dismissAttachmentPopup()
	 */
	@Override
	protected void dismissAttachmentPopup() {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#createDismissListener()
	 */
	@Override
	protected PopupWindow.OnDismissListener createDismissListener() {
		// The popup is kept open by the empty dismissAttachmentPopup, so closing it ends the whole
		// screen. The isFinishing check stops finish() from running a second time when the popup
		// is dismissed because the activity is already closing.
		return new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (attachmentPopup != null && !isFinishing()) {
					// finish when the popup is dismissed
					finish();
				}
			}
		};
	}
}
