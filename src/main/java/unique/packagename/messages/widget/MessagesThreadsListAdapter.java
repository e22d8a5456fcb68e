/*
 * Shows the list of message threads, one row per thread, from chunks of threads grouped by type in
 * a keyed list. Each row gets an avatar, presence icon, marker icon, title with unread count, a
 * preview (attachment label, location label or shortened text), and a date. Avatars and presence
 * are looked up on each bind through the application's contacts, avatar, presence and SIP contacts
 * managers. releaseResources drops the threads, context, inflater and callback; getCount and
 * getItem then report empty.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.messages.EmoticonImageGetter;
import unique.packagename.messages.KeyedVectorList;
import unique.packagename.messages.MessageHtmlFormatter;
import unique.packagename.messages.TildeEscaper;
import unique.packagename.messages.TildeMatcher;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.sip.SipServersManager;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StringUtils;

public class MessagesThreadsListAdapter extends BaseAdapter {
	
	/**
	 * Holds the row's subviews, found once when the row is inflated and reused from the view tag
	 * on each later bind.
	 */
	private static class ThreadViewHolder {		
		public ImageView avatarView;
		public ImageView avatarStatusView;
		public TextView addressView;
		public TextView thumbnailView;
		public TextView dateView;
		public ImageView externalView;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private KeyedVectorList<MessagesThread> threads;
	/**
	 * Null until setContactCallback is called; while null, every thread shows the default avatar.
	 */
	private BitmapCallbacks.OnBitmapLoadedListener<Contact> contactCallback;
	/**
	 * Supplies emoticon drawables at the thread list's icon dimensions when preview HTML is
	 * parsed.
	 */
	private Html.ImageGetter imageGetter;

	public MessagesThreadsListAdapter(Context context) {
		super();	
		this.context = context;	
		this.inflater = LayoutInflater.from(context);
		threads = new KeyedVectorList<MessagesThread>();
		imageGetter = new EmoticonImageGetter(
				context,
				R.dimen.emot_icons_message_threads_icon_width,
				R.dimen.emot_icons_message_threads_icon_height
				);
        // The cache directory is only logged.
        File cache = StorageUtils.getCacheDirectory(context);
        LogFacade.debug("cachedir: " + cache);
	}

	@Override
	public int getCount() {
		// Counts threads across all type keys, so positions run over every chunk in turn.
		return threads != null ? threads.totalSize() : 0;
	}

	@Override
	public Object getItem(int postition) {
		return threads != null ? threads.getItem(postition) : null;
	}

	@Override
	public long getItemId(int postition) {
		return postition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadViewHolder holder = null;
		MessagesThread thread = (MessagesThread) getItem(position);
		if(convertView == null) { 
			// Every row uses the same layout, so any recycled view can be rebound.
			convertView = inflater.inflate(R.layout.messages_threads_list_row, null);
			holder = new ThreadViewHolder();			
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
			holder.avatarStatusView = (ImageView) convertView.findViewById(R.id.avatar_status_icon);
			holder.addressView = (TextView) convertView.findViewById(R.id.messages_threads_list_row_address);
			holder.thumbnailView = (TextView) convertView.findViewById(R.id.messages_threads_list_row_thumbnail);
			holder.dateView = (TextView) convertView.findViewById(R.id.messages_threads_list_row_date);
			holder.externalView = (ImageView) convertView.findViewById(R.id.messages_threads_list_row_external);
			convertView.setTag(holder);
		} else {
			holder = (ThreadViewHolder) convertView.getTag();
		}
		loadThreadAvatar(holder.avatarView, thread);
		updatePresence(holder.avatarStatusView, thread);
		setAvatarVisibility(holder.externalView, thread);
		holder.addressView.setText(getThreadTitle(thread));
		applyUnreadStyle(holder, thread);
		// The preview is chosen in order: an attachment label when the last message has an
		// attachment type other than -1, then the location label for bodies starting with the
		// location prefix, then the text preview.
		if(thread.getLastMessage().getAttachmentType() != -1) {
			setAttachmentLabel(holder, thread);
		} else if (thread.getLastMessage().getBody() != null
				&& thread.getLastMessage().getBody().startsWith("~[LOC J:'")) {
			setGpsThumbnail(holder, thread);
		} else {
			setThreadPreview(holder.thumbnailView, thread);
		}
		// The date view may be absent from the layout. A null date label hides the view but keeps
		// its space.
		if (holder.dateView != null) {
			String dateLabel = getDateLabel(thread);
			if (dateLabel != null) {
				holder.dateView.setText(dateLabel);
				holder.dateView.setVisibility(View.VISIBLE);
			} else {
				holder.dateView.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	private void setAvatarVisibility(ImageView externalView, MessagesThread thread) {
		// Shows the marker view only for threads whose last message login starts with "int"; all
		// other threads hide it.
		if (isInternalThread(thread)) {
			externalView.setVisibility(View.VISIBLE);
		} else {
			externalView.setVisibility(View.GONE);
		}
 	}

	private void setGpsThumbnail(ThreadViewHolder holder, MessagesThread thread) {
		holder.thumbnailView.setText(R.string.msg_threads_gps_thumbnail);
	}

	private void setThreadPreview(TextView thumbnail,
			MessagesThread thread) {
		// The text is shortened before tilde unescaping and HTML formatting, so the 32-character
		// cut counts escaped characters. Html.fromHtml then turns emoticon tags into images
		// through imageGetter.
		String previewText = getPreviewText(thread);
		previewText = TildeEscaper.unescape(previewText);
		String formatted = MessageHtmlFormatter.format(previewText);
		Spanned spanned = Html.fromHtml(formatted, imageGetter, null);
		thumbnail.setText(spanned);
	}

	private void setAttachmentLabel(ThreadViewHolder holder, MessagesThread thread) {
		// Handles attachment types 0, 1 and 2 only; any other value leaves the previous text in a
		// recycled row.
		switch (thread.getLastMessage().getAttachmentType()) {
		case 0:
			holder.thumbnailView.setText(context.getString(R.string.image_attachment));
			break;
		case 1:
			holder.thumbnailView.setText(context.getString(R.string.video_attachment));
			break;
		case 2:
			holder.thumbnailView.setText(context.getString(R.string.audio_attachment));
			break;
		}
	}

	/**
	 * Only type 0 threads load a contact avatar, and only when a contact callback is set. The contact
	 * comes from the thread tag or a lookup by address. Its thumbnail file is tried before the
	 * contacts manager. Any miss falls through to the default avatar.
	 */
	private void loadThreadAvatar(
			ImageView avatarView, 
			MessagesThread thread) 
	{			
		Contact contact = null;
		switch (thread.getType()) {
		case 0:
			if (contactCallback != null) {
				Object o = thread.getTag();
				String vippieNumber = null;
				if (o instanceof Contact) {
					contact = (Contact) o;
				} else {
					contact = VippieApplication.getContactsManager().getContactByNumber(thread.getAddress(),
							true);
				}
				Bitmap contactAvatar = null;
				if (contact != null) {
					List<Contact.Phone> list = contact.getPhones();
					// The number is derived from the contact's phone list and names the avatar
					// thumbnail to try first.
					vippieNumber = VippieApplication.getSipManager()
							.getSipContactsSynchronizationManager()
							.queryVippieNumber(list);
					contactAvatar = decodeThreadAvatar(contactAvatar,
							vippieNumber);

					if (contactAvatar == null) {
						contactAvatar = VippieApplication.getContactsManager().loadContactPhoto(contact,
								contactCallback);
					}
					if (contactAvatar != null) {
						avatarView.setImageBitmap(contactAvatar);
						// Leaves the switch early so the default avatar below does not overwrite
						// the contact's bitmap.
						break;
					}
				}
			}
			// Reached when there is no callback, no contact, or no bitmap from either source.
			setDefaultAvatar(avatarView);
			break;
		default:
			setDefaultAvatar(avatarView);
			break;
		}
	}
	
	private Bitmap decodeThreadAvatar(Bitmap contactAvatar, String vippieNumber) {
		// Returns contactAvatar unchanged when the number is null, when the avatar manager reports
		// the string "null", or when the file is missing. The file read is <number>_thumbnail.jpg
		// in the fixed avatars directory, not the returned path.
		if (vippieNumber != null && !"null".equals(VippieApplication.getSipManager().getAvatarManager()
				.getAvatarPath(vippieNumber))) {
			String path = "/sdcard/Vippie/avatars/" + vippieNumber + "_thumbnail.jpg";
	        try {
	        	BufferedInputStream bufferedInputStream = new BufferedInputStream(
						new FileInputStream(path));
				if (bufferedInputStream != null) {
					contactAvatar = FileUtils.decodeAndClose(bufferedInputStream);
				}
			} catch (FileNotFoundException e) {
				LogFacade.error("MessagesThreadsListAdapter: error reading file from path: " + path, e);
			}
		}
		return contactAvatar;
	}
	
	
	private void setDefaultAvatar(ImageView avatarView) {
		avatarView.setImageResource(R.drawable.ic_list_contact);
	}
	
	private void updatePresence(
			ImageView avatarStatusView, 
			MessagesThread thread) 
	{
		// Passes no text view, so only the status icon is updated in thread rows.
		applyPresence(avatarStatusView, null, thread);
	}
	
	/**
	 * Fetch presence information for SIP thread
	 * @param view A view to put status icon into
	 * @param textView A view for extended status (optional)
	 * @param thread
	 */
	private void applyPresence(
			ImageView view, 
			TextView textView, 
			MessagesThread thread)
	{
		boolean setIconVisible = false;
		boolean setTextVisible = false;
		// Threads whose last message login starts with "int" get no presence icon and return
		// before any lookup.
		if(isInternalThread(thread)) {
			view.setVisibility(View.GONE);
			return;
		}
		
		PresenceManager presenceManager = VippieApplication.getSipManager().getPresenceManager();
		SipContactsSynchronizationManager syncManager = VippieApplication
				.getSipManager()
				.getSipContactsSynchronizationManager();
		String address = thread.getAddress();
		address = SipContactsSynchronizationManager.prepareNumber(address);
		if (address != null) {
			String vippieNumber = syncManager.getVippieNumber(address);
			// The URI uses the server chosen for the number, with empty third and fourth
			// arguments. The presence lookup needs both a URI and a non-empty number.
			SipUri remoteUri = SipUri.create(vippieNumber,
					SipServersManager.getServerForNumber(vippieNumber), "", "");
			if (remoteUri != null && !StringUtils.isEmpty(vippieNumber)) {
				PresenceManager.PresenceStatus presence = 
						presenceManager.getPresenceStatus(remoteUri);
				
				LogFacade.debug("Messages threads list entry: "
							+ "sipuri: "
							+ remoteUri.toString()
							+ "presence status: "
							+ presence.getStatus());
				
				view.setImageResource(presence.getStatusIcon());
				setIconVisible = true;
					
				String note = presence.getNote();
				if (textView != null) {
					// A blank note or a note of exactly "?" leaves the text view hidden.
					if (!StringUtils.isBlank(note) && !note.equals("?")) {
						textView.setText(note);
						setTextVisible = true;
					}
				}
			} 
		} else {
			// no presence is shown for addresses that are not numbers
		}
		
		// Visibility is set once at the end, so every path that did not set an icon or note hides
		// the view, including recycled rows.
		view.setVisibility(setIconVisible ? View.VISIBLE : View.GONE);
		
		if(textView != null) {
			textView.setVisibility(setTextVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isInternalThread(MessagesThread thread) {
		return thread.getLastMessage().getLogin().startsWith("int");
	}

	private void applyUnreadStyle(ThreadViewHolder holder, MessagesThread thread) {
		Typeface typeface = holder.addressView.getTypeface();
		// A bold face is kept by passing the current typeface with BOLD. The normal case builds a
		// NORMAL variant first, because a bold typeface passed with NORMAL style would stay bold
		// on a recycled row.
		if (thread.containsUnreadMessages()) {
			holder.addressView.setTypeface(typeface, Typeface.BOLD);
		} else {
			holder.addressView.setTypeface(Typeface.create(typeface, Typeface.NORMAL), Typeface.NORMAL);
		}
	}

	private String getThreadTitle(MessagesThread thread) {
		String title = null;
		// Type 1 shows the raw address. Type 0 shows the contact's display name. Other types show
		// the address. Only types 0 and the default replace the user's own login with the "me"
		// string. Example: address 123 with 3 unread gives "123 (3)"; with none unread it stays
		// "123".
		switch (thread.getType()) {
		case 1:
			title = getAddressTitle(thread);
			break;
		case 0:			
			title = getContactTitle(thread);
			if(title.equals(VippieApplication.getSettings().getLogin()))
				title = context.getString(R.string.messages_me);
			break;
		default:
			title = thread.getAddress();
			if(title.equals(VippieApplication.getSettings().getLogin()))
				title = context.getString(R.string.messages_me);
		}
		int counterUnreadMessages = thread.getCounterUnreadMessages();
		title += (counterUnreadMessages != 0 ? (" (" + counterUnreadMessages + ")") : "");
		return title;
	}

	private String getContactTitle(MessagesThread thread) {
		Object object = thread.getTag();
		if (object instanceof Contact) {
			Contact contact = (Contact) object;
			LogFacade.debug("Messages list adapter, mContact: "
					+ thread.getAddress());
			// The thread address is passed along with the contact to produce the display name.
			return VippieApplication.getDisplayName(contact, thread.getAddress());
		}
		return thread.getAddress();
	}

	private String getAddressTitle(MessagesThread thread) {
		return thread.getAddress();
	}
	
	/**
	 * Gets shortened message content for message thread list preview
	 * @param messagesThread
	 * @return the body cut to 32 characters, or null when the last message has no body
	 */
	private String getPreviewText(MessagesThread messagesThread) {
		String result = null;
		final Message message = messagesThread.getLastMessage();
		String body = message.getBody();
		if (body != null) {
			// A body with a single tilde is replaced by the unsupported-operation string, which is
			// then cut like any body. Example: a 40-character body becomes its first 32 characters
			// plus "...", 35 in all.
			if(TildeMatcher.containsSingleTilde(body)) {
				body = context.getString(R.string.messages_unsupported_operation);
			}
			if (body.length() > 32) {
				result = body.substring(0, 32) + "...";
			} else {
				result = body;
			}
		}
		return result;
	}

	private String getDateLabel(MessagesThread messagesThread) {
		String text = null;
		Date date = null;
		Message message = messagesThread.getLastMessage();
		date = message.getDate();
		
		// A null result makes getView hide the date view.
		text = DateFormatter.formatDateOrTime(context, date);
		
		return text;
	}

	public void addThreads(int type, Vector<MessagesThread> threadsChunk) {
		// Stores the chunk under its type key and redraws the list at once.
		threads.putList(type, threadsChunk);
		notifyDataSetChanged();
	}
	
	public int getThreadCount() {
		return threads.totalSize();
	}

	public void clearThreads() {
		// Does not call notifyDataSetChanged; the list keeps showing old rows until the next
		// refresh.
		this.threads.clearAll();
	}
	

	public void setContactCallback(BitmapCallbacks.OnBitmapLoadedListener<Contact> callback) {
		this.contactCallback = callback;
	}
	
	public void releaseResources() {
		// After this call getCount returns 0. Any further binding would need a context, inflater
		// and thread list again.
		this.threads = null;
		this.context = null;
		this.inflater = null;
		this.contactCallback = null;
	}

}
