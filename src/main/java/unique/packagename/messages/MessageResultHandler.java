/*
 * Applies results that background loads, store events and presence lookups post to the messages
 * screen, on the looper of the thread that built it (the activity's main thread, since the
 * activity creates it as a field initializer). Codes 0 and 1 deliver a full reload or one changed
 * message, 2 asks for an idle-aware list refresh, and 3 and 5 carry the presence icon resource and
 * note text.
 */
package unique.packagename.messages;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import unique.packagename.R;

class MessageResultHandler extends Handler {

	/**
	 * Screen whose package-visible fields (adapter, messages, contact, threadHeader, loginName)
	 * this handler reads and updates directly.
	 */
	final MessagesActivity activity;

	MessageResultHandler(MessagesActivity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0: { // messages loaded
			onMessagesLoaded(msg);
			break;
		}
		case 1: { // single message updated
			onMessageUpdated(msg);
			break;
		}
		case 2: {
			activity.refreshIfIdle(false);
			break;
		}
		case 3: { // presence status icon
			// Logins starting with "int" (see isGsmLogin) get no presence icon, so it is hidden
			// instead.
			if (!activity.isGsmLogin(activity.loginName)) {
				activity.threadHeader.setIconResource(msg.arg1);
			} else {
				activity.threadHeader.setIconVisible(false);
			}
			break;
		}
		case 5: { // presence note
			String note = (String) msg.obj;
			if (!activity.isGsmLogin(activity.loginName)) {
				activity.threadHeader.setPresence(note);
			} else {
				activity.threadHeader.setPresence("");
			}
			break;
		}
		default:
			break;
		}
	}

	private void onMessagesLoaded(Message msg) {
		activity.adapter.setContact(activity.contact);
		// Measured before setMessages replaces the data: 10 rows shown and 12 loaded gives true,
		// which later scrolls to the end.
		boolean addedMessages = activity.adapter.getCount() < activity.messages.size();
		activity.adapter.setMessages(activity.messages);
		activity.clearLoading();
		activity.reloadIfPending();
		if (activity.messages != null && activity.messages.size() > 0) {
			activity.setTitle(null);
			activity.setListVisibility(View.VISIBLE);
		} else {
			activity.setTitleRes(R.string.messages_empty_list);
			activity.setListVisibility(View.GONE);
		}
		activity.refreshIfIdle(true);

		// The 500 ms delay lets the list lay out the new rows before the last position is
		// selected.
		if (addedMessages) {
			activity.getListView().postDelayed(new Runnable() {

				@Override
				public void run() {
					activity.getListView().setSelection(activity.getListView().getCount());
				}
			}, 500L);

		}
	}

	private void onMessageUpdated(Message msg) {
		com.jalvatra.messages.Message message = (com.jalvatra.messages.Message) msg.obj;
		if (message != null) {
			activity.adapter.addMessage(message);
			activity.adapter.notifyDataSetChanged();
		}
	}

}
