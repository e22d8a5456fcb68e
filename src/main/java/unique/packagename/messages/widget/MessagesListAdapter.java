/*
 * Binds one conversation's messages into list rows, choosing an incoming or outgoing layout per
 * message and filling in the avatar, attachment content, status text, sending spinner and
 * delivered icon. setMessages wraps the given messages, and addMessage swaps in updated copies by
 * id; both run only on the main thread. Avatars come from the sender's thumbnail file, the user's
 * own stored avatar file or a contact photo. They are kept in an in-memory map, with a default
 * bitmap as the last resort. Attachment rows get the adapter as their update listener, and each
 * update posts to a handler that refreshes the whole list.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.attachment.AttachmentUpdateListener;
import unique.packagename.messages.attachment.AdapterContext;
import unique.packagename.messages.attachment.ItemFactory;
import unique.packagename.messages.attachment.MessageRow;
import unique.packagename.messages.attachment.MessageRowHolder;
import unique.packagename.messages.attachment.MessageText;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StringUtils;

public class MessagesListAdapter extends MessageListAdapter implements AttachmentUpdateListener {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Null until setMessages runs; getCount and getItem then report an empty list.
	 */
	private List<MessageText> messages;
	private Contact contact;
	/**
	 * A single instance is passed to every contact photo load made by loadContactAvatar.
	 */
	private ContactAvatarCallback contactCallback = new ContactAvatarCallback();
	
	private class ContactAvatarCallback implements BitmapCallbacks.OnBitmapLoadedListener<Contact> {

		@Override
		public void onBitmapLoaded(Contact contact, Bitmap bitmap) {
			if (ignoreCallbacks) {
				return;
			}
		}
		
		private boolean ignoreCallbacks;
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the adapter. The only message handled, what = 0, redraws all rows.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			}
		}
	};

	public MessagesListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Seeds the fallback bitmap under the "default_avatar" key; every avatar path that finds
		// nothing reads this entry.
		avatarCache.put("default_avatar", 
				BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_list_contact));
	}

	@Override
	public int getCount() {
		return messages != null ? messages.size() : 0;
	}

	@Override
	public Object getItem(int postition) {
		return messages != null ? messages.get(postition) : null;
	}
	
	@Override
	public int findPosition(Long id) {
		// Scans from the newest entry backwards and skips messages whose body does not parse as
		// attachment info. It returns the index of the first attachment whose id matches. It
		// returns -1 when none matches, because the loop leaves i at -1. Example: with three
		// messages where only index 1 carries attachment id 7, findPosition(7) skips index 2 and
		// returns 1.
		int i = messages.size() - 1;
		for(; i >= 0; i--) {
			Message m = messages.get(i).getMessage();
			AttachmentHelper.AttachmentInfo attachment = AttachmentHelper.AttachmentInfo.parse(m.getBody());
			if(attachment == null) continue;
			Long messageId = AttachmentHelper.getAttachmentId(attachment);
			if(messageId.longValue() == id.longValue()) break;
		}
		return i;
	}
	
	@Override
	public long getItemId(int postition) {
		return postition;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Outgoing messages are type 1 and all others are type 0. Together with getViewTypeCount
		// returning 2, this means the list only hands back a recycled row of the same direction,
		// so getView can pick the layout only when inflating.
		Message message = getMessageAt(position);
		if (message != null) {
			if (message.isOutgoing()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	private int getLayoutIdForPosition(int i) {
		Message message = getMessageAt(i);
		if(message != null) {
			return getLayoutIdForMessage(message);
		} else {
			// A null message falls back to the outgoing layout, while getItemViewType reports type
			// 0 for the same case.
			return getOutgoingLayoutId();
		}
	}
	
	private int getLayoutIdForMessage(Message message) {
		if(message.isOutgoing()) {
			return getOutgoingLayoutId();
		} else {
			return getIncomingLayoutId();
		}
	}

	/**
	 * Overridable so subclasses can supply different row layouts without changing the binding
	 * code.
	 */
	protected int getOutgoingLayoutId() {
		return R.layout.messages_outgoing_list_row;
	}

	protected int getIncomingLayoutId() {
		return R.layout.messages_incoming_list_row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageRowHolder holder = null;

		// New rows are inflated without a parent and get a holder stored in their tag; recycled
		// rows reuse that holder.
		if (convertView == null) {
			int layoutId = getLayoutIdForPosition(position);
			convertView = inflater.inflate(layoutId, null);
			holder = MessageRowHolder.fromView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MessageRowHolder) convertView.getTag();
		}
		holder.messageLayout.setClickable(false);
		// The position is written to both the image tag and the holder on every bind, because a
		// recycled row still carries the position it last showed.
		holder.attachmentImage.setTag(position);
		holder.position = position;
		bindMessage(holder, (MessageText) getItem(position));
		setLongClickHandler(holder);
		return convertView;
	}

	private void setLongClickHandler(MessageRowHolder holder) {
		// A fresh listener that returns false is installed on each bind, so long clicks are not
		// consumed here.
		holder.messageLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}

		});
	}

	private Message getMessageAt(int i) {
		// Assumes getItem returns a MessageText for the position; the messages list must be set
		// before rows are requested.
		return ((MessageText) getItem(i)).getMessage();
	}

	private void bindMessage(MessageRowHolder holder,
			MessageText messageObject) {
		// Binds in a fixed order: avatar, attachment content, date or status text, sending
		// spinner, delivered icon.
		Message message = messageObject.getMessage();
		loadAvatar(holder.avatar, message);
		bindAttachmentView(holder, message);
		setMessageText(holder, message);
		updateAttachmentIndicator(holder, message);
		setDeliveredVisibility(holder, message.isDelivered());
	}

	private void bindAttachmentView(MessageRowHolder holder, Message message) {
		// A new context and row object are built on every bind. The adapter itself is passed as
		// the listener, so attachment progress reaches onAttachmentUpdated.
		AdapterContext acontext = new AdapterContext(context, handler, this);
		MessageRow messageRow = ItemFactory.create(message, acontext);
		// The layout is applied before binding, so the row's views are arranged for this message
		// kind before data is written into them.
		messageRow.applyLayout(holder);
		messageRow.bind(holder);
	}

	private void updateAttachmentIndicator(MessageRowHolder holder,
			Message message) {
		// The spinner is shown only for direction 1 messages that are still held in the message
		// store. Otherwise it is hidden and stopped, so a recycled row does not keep animating.
		if (message.getDirection() == 1
				&& VippieApplication.getMessageStore().hasMessage(message)) {
			holder.sendingIndicator.setVisibility(View.VISIBLE);
			holder.sendingIndicator.start();
		} else {
			holder.sendingIndicator.setVisibility(View.GONE);
			holder.sendingIndicator.stopAnimation();
		}
	}

	private void setDeliveredVisibility(MessageRowHolder holder,
			boolean delivered) {
		if (delivered) {
			holder.deliveredIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so rows keep the same width
			// whether or not the message was delivered.
			holder.deliveredIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	private void loadAvatar(ImageView imageView, Message message) {
		if (imageView != null) {
			Settings settings = VippieApplication.getSettings();

			// Direction 0 loads the sender's avatar and direction 1 loads the user's own avatar.
			// Any other direction leaves the image view as it was.
			switch (message.getDirection()) {
			case 0:
				loadSipAvatar(settings.getLogin(), imageView, message, settings);
				break;
			case 1:
				loadStoredAvatar(settings.getLogin(), imageView, settings);
				break;
			}

		}
	}
	
	/**
	 * Keyed by login, by message address or by "default_avatar". No code here removes entries, so
	 * each decoded bitmap stays for the adapter's lifetime.
	 */
	private Map<String, Bitmap> avatarCache = new HashMap<String, Bitmap>();
	
	private void loadSipAvatar(String login, ImageView imageView,
			Message message, Settings settings) {
		String login2 = message.getLogin();
		// An empty login skips the cache lookup but still goes on to decoding.
		if (!StringUtils.isEmpty(login2) && avatarCache.containsKey(login2)) {
			Bitmap bitmap = avatarCache.get(login2);
			imageView.setImageBitmap(bitmap);
			LogFacade.debug("bitmap cache get from cache, login: " + login2);
		} else {
			String pathForNumber = VippieApplication.getSipManager().getAvatarManager()
					.getAvatarPath(login2);
			// The returned path is only compared with the string "null". The file actually read is
			// <login>_thumbnail.jpg in the fixed avatars directory.
			if (!"null".equals(pathForNumber)) {
				String path = "/sdcard/Vippie/avatars/" + login2
						+ "_thumbnail.jpg";
				Bitmap bitmap = decodeAvatarFile(path, imageView);
				if (bitmap != null) {
					avatarCache.put(login2, bitmap);
					LogFacade.debug("bitmap cache saved to cache, login: "
							+ login2);
					imageView.setImageBitmap(bitmap);
				} else {
					// A missing or undecodable thumbnail falls back to the contact photo lookup
					// for the message address.
					loadContactAvatar(imageView, message);
				}
			} else {
				loadContactAvatar(imageView, message);
			}
		}
	}

	private void loadStoredAvatar(String login, ImageView imageView,
			Settings settings) {
		if (!StringUtils.isEmpty(login) && avatarCache.containsKey(login)) {
			Bitmap bitmap = avatarCache.get(login);
			imageView.setImageBitmap(bitmap);
		} else {
			// Own avatar file <login>av.jpg is tried only when the avatar last-change setting is a
			// non-empty string; otherwise the default bitmap is shown.
			if (!settings.getAvatarLastChange().equals("")) {
				String path = "/sdcard/Vippie/avatars/" + login + "av.jpg";
				Bitmap bitmap = decodeAvatarFile(path, imageView);
				if (bitmap != null) {
					avatarCache.put(login, bitmap);
					LogFacade.debug("bitmap cache saved to cache, login: "
							+ login);
					imageView.setImageBitmap(bitmap);
				} else {
					LogFacade.debug("bitmap cache get from cache for default");
					imageView.setImageBitmap(avatarCache
							.get("default_avatar"));
				}
			} else {
				LogFacade.debug("bitmap cache get from cache for default");
				imageView.setImageBitmap(avatarCache.get("default_avatar"));
			}
		}
	}
	
	private void loadContactAvatar(ImageView imageView, Message message) {
		// Caches by phone address rather than login, so a contact photo is looked up at most once
		// per address while it decodes.
		if (avatarCache.containsKey(message.getAddress())) {
			LogFacade.debug("bitmap cache get from cache for: "
					+ message.getAddress());
			Bitmap bitmap = avatarCache.get(message.getAddress());
			imageView.setImageBitmap(bitmap);
		} else {
			Contact contact = VippieApplication.getContactsManager().getContactByNumber(
					message.getAddress(), true);
			if (contact != null) {
				// Receives contactCallback as its listener. Only a bitmap returned right away is
				// cached and shown; a null result shows the default avatar.
				Bitmap bitmap = VippieApplication.getContactsManager().loadContactPhoto(
						contact, contactCallback);
				if (bitmap != null) {
					avatarCache.put(message.getAddress(), bitmap);
					imageView.setImageBitmap(bitmap);
					LogFacade
							.debug("bitmap cache saved to cache, login: "
									+ message.getAddress());
				} else {
					LogFacade
							.debug("bitmap cache get from cache for default");
					imageView.setImageBitmap(avatarCache
							.get("default_avatar"));
				}
			} else {
				LogFacade.debug("bitmap cache get from cache for default");
				imageView.setImageBitmap(avatarCache.get("default_avatar"));
			}
		}
	}
	
	private Bitmap decodeAvatarFile(String path, ImageView imageView) {
		Bitmap bitmap = null;
		// Returns null for a null path and for a missing file; the missing file case is logged.
		// Decoding and closing the stream are left to FileUtils.decodeAndClose.
		if (path != null) {
			try {
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						new FileInputStream(path));
				if (bufferedInputStream != null) {
					bitmap = FileUtils.decodeAndClose(bufferedInputStream);
				}
				if (bitmap != null) {
					return bitmap;
				} else {
					return null;
				}
			} catch (FileNotFoundException e) {
				LogFacade.error(
						"MessagesListAdapter: error reading file from path: "
								+ path, e);
			}
		}
		return null;
	}
	
	public void setMessageText(MessageRowHolder holder, Message message) {
		String text = "";
		if (holder.date != null) {
			// Outgoing messages that are not yet sent show no text while still in the message
			// store, and the error text once they have left it. All other messages show their
			// formatted date and time.
			if (message.isOutgoing() && !message.isSent()) {
				if (VippieApplication.getMessageStore().hasMessage(message)) {
					text = "";
				} else {
					text = getErrorText(message);
				}
			} else {
				text = getDateText(message);
			}
		}
		holder.date.setText(text);
	}
	
	private String getErrorText(Message message) {
		String text = "";
		// Only message type 0 has an error string; any other type yields an empty label.
		switch (message.getType()) {
		case 0:
			text = context.getResources().getString(
					R.string.send_error);
			break;
		}
		return text;
	}
	
	private String getDateText(Message message) {
		String text;
		Date date = message.getDate();

		text = DateFormatter.formatDateTime(context, date);

		return text;
	}

	@Override
	public void setMessages(Vector<Message> messages) {
		checkMainThread();
		// Builds a new Vector sized to the input, wrapping each Message in a MessageText. It does
		// not call notifyDataSetChanged itself.
		this.messages = new Vector<MessageText>(messages.size());
		for (Message message : messages) {
			this.messages.add(new MessageText(message));
		}
	}

	@Override
	public void setContact(Contact contact) {
		this.contact = contact;
	}

	@Override
	public void addMessage(Message message) {
		checkMainThread();
		// Replaces only an existing entry whose id matches and returns after the first match. An
		// unknown id, or a list not yet set, leaves the adapter unchanged.
		if (this.messages == null) {
			return;
		}
		for (int i = 0; i < this.messages.size(); i++) {
			if (this.messages.get(i).getMessage().getId() == message.getId()) {
				this.messages.set(i, new MessageText(message));
				return;
			}
		}
	}

	private void checkMainThread() {
		// Throws IllegalStateException when called off the UI thread, so list changes cannot
		// interleave with getView reading the same list.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalStateException("Access from non-main thread!");
		}
	}

	public static void scanMediaFile(Context context, File photoFile, String mime) {
		// Asks the media scanner to index one file with the given MIME type, with no completion
		// listener.
		MediaScannerConnection.scanFile(context,
				new String[] { photoFile.getPath() }, new String[] { mime },
				null);
	}

	@Override
	public void onAttachmentUpdated(Long messageId, int resId) {
		// Both arguments are ignored. Posting message 0 moves the full-list refresh onto the
		// handler's thread, whichever thread reports the update.
		android.os.Message m = handler.obtainMessage(0);
		handler.sendMessage(m);
	}

}
