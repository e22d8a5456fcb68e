package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvatra.messages.Message;
import com.jalvatra.util.Uri;

import unique.packagename.R;
import unique.packagename.messages.widget.CallingMessagesListAdapter;
import unique.packagename.messages.widget.MessageListAdapter;

/**
 * Access messages from Calling
 *
 */
public class MessagesActivityCalling extends MessagesActivity {

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// open keyboard on start
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (messageInput != null) {
					messageInput.requestFocus();
					showKeyboard();
					showKeyboard();
				}
			}
		}, 500);

		// Attachments are not offered from this entry point.
		attachButton.setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#setLayout()
	 */
	@Override
	protected void setLayout() {
		setContentView(R.layout.messages_calling);
	}

	/**
	 * Static method for creating MessagesActivityCalling intent with Calling user intent extras
	 * @param context
	 * @param sipAlias
	 * @return intent
	 */
	public static Intent createIntent(Context context, Uri sipAlias) {
		Intent intent = new Intent(context, MessagesActivityCalling.class);
		putAddressExtra(intent, sipAlias.getDisplayName());
		// The message type comes from the URI scheme, so the same alias can open a SIP or an XMPP
		// conversation.
		putMessagesType(intent, Message.determineMessageTypeFromUriScheme(sipAlias));
		putLoginExtra(intent, sipAlias.getUser());

		return intent;
	}

	/*
	 * (non-Javadoc)
	 * @see unique.packagename.messages.MessagesActivity#createAdapter()
	 */
	@Override
	protected MessageListAdapter createAdapter() {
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
}
