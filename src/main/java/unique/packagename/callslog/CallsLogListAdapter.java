/*
 * Turns an array of call log entries into rows of callslog_list_row, reusing row views through a
 * ViewHolder kept in each view's tag. Entries arrive through setEntries or setData. Both replace
 * the array and trigger a redraw, and setData also records the snapshot time that getLastUpdated
 * returns. For each row, getView looks up a name in contacts and picks an avatar from a local
 * thumbnail, the contact photo or a default. It then sets a presence icon, a type icon and a date
 * label, and adds the group count when more than one call is grouped.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.PresenceManager.PresenceStatus;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.sip.SipServersManager;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.StringUtils;

public abstract class CallsLogListAdapter extends BaseAdapter {

	protected final LayoutInflater inflater;
	/**
	 * May be null; getCount then reports 0, so the list requests no rows.
	 */
	protected CallsLogEntry[] entries;
	private final Context context;

	private final boolean showTime;
	/**
	 * When true, the second line shows the call duration instead of the number.
	 */
	private final boolean showDuration;

	/**
	 * Set only by setData, from the snapshot's timestamp.
	 */
	private long lastUpdated;

	public CallsLogListAdapter(Context theContext, boolean showTime,
			boolean showDuration) {
		super();
		context = theContext;
		inflater = LayoutInflater.from(theContext);
		this.showTime = showTime;
		this.showDuration = showDuration;
	}

	@Override
	public int getCount() {
		return entries != null ? entries.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries[position];
	}

	@Override
	public long getItemId(int position) {
		return (entries[position]).getId();
	}

	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups.
	 */
	protected class ViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView numberView;
		public TextView timeView;
		public TextView dayView;
		public ImageView avatar;
		public ImageButton callButton;
		public ImageView statusIcon;
		public ImageView externalIcon;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CallsLogEntry entry = entries[position];
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered. Its holder is stored as the
		// view's tag and read back on reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.callslog_list_row, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.calllog_row_icon);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);
			holder.statusIcon = (ImageView) view
					.findViewById(R.id.avatar_status_icon);

			holder.nameView = (TextView) view
					.findViewById(R.id.calllog_row_name);
			holder.numberView = (TextView) view
					.findViewById(R.id.calllog_row_number);
			holder.dayView = (TextView) view
					.findViewById(R.id.calllog_row_date_day);
			holder.timeView = (TextView) view
					.findViewById(R.id.calllog_row_date_time);
			holder.externalIcon = (ImageView) view
					.findViewById(R.id.callslog_list_row_external);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		String name = "";
		// Name
		String number = entry.getDisplayname();
		// The display name doubles as the lookup number. If it equals the voicemail label, that
		// label becomes the name and the second line is hidden. Otherwise the name comes from the
		// contact found for it, falling back to the default contact name.
		if (number.equals(context
				.getText(R.string.call_voicemail_displayname))) {
			name = number;
			holder.numberView.setVisibility(View.INVISIBLE);
		} else {
			holder.numberView.setVisibility(View.VISIBLE);
			Contact contact = VippieApplication.getContactsProvider().getContactByNumber(
					number, true);

			name = VippieApplication.getDisplayName(contact,
					context.getString(R.string.contact_name_default));

			if (showDuration) {
				holder.numberView.setText(getDurationText(entry));
			} else {
				holder.numberView.setText(number);
			}
		}
		setIconVisibility(holder.externalIcon, entry);
		if (number != null) {
			loadAvatar(holder.avatar, number);
			// Passing null for the text view means only the status icon is updated for list rows.
			updatePresence(holder.statusIcon, null, number);
		}

		// Number of items
		int countItems = entry.getGroupCount();

		// Grouped entries show their count after the name, e.g. "Name (3)".
		if (countItems > 1) {
			StringBuilder newname = new StringBuilder();
			newname.append(name);
			newname.append(" ");
			newname.append("(");
			newname.append(countItems);
			newname.append(")");

			name = newname.toString();
		}

		holder.nameView.setText(name);

		// Type icon
		holder.icon.setImageResource(getIconResource(entry));

		// Time
		if (holder.timeView != null) {
			String time = getDateLabel(entry);

			// A null label hides the time view but keeps its space, since INVISIBLE is used rather
			// than GONE.
			if (time != null) {
				holder.timeView.setText(time);
				holder.timeView.setVisibility(View.VISIBLE);
			} else {
				holder.timeView.setVisibility(View.INVISIBLE);
			}
		}

		// The day view is always hidden, so the single date label carries either the date or the
		// time.
		if (holder.dayView != null) {
			holder.dayView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	private void setIconVisibility(ImageView externalIcon, CallsLogEntry entry) {
		if (isInternal(entry)) {
			externalIcon.setVisibility(ImageView.VISIBLE);
		} else {
			externalIcon.setVisibility(ImageView.GONE);
		}

	}

	/**
	 * Tests the stored number, not the display name, for the "int" prefix. normalizeUri keeps that
	 * prefix on the user part while stripping it from the display name.
	 */
	private boolean isInternal(CallsLogEntry entry) {
		String number = entry.getNumber();
		return number.startsWith("int");
	}

	/**
	 * Asks the avatar manager first. When its path is anything but the text "null", the thumbnail
	 * named after the converted number is decoded from a fixed folder on external storage. A
	 * missing or unreadable file, or the "null" path, falls back to the contact photo.
	 */
	private void loadAvatar(ImageView avatar, String number) {
		SipContactsSynchronizationManager contactManager = VippieApplication
				.getSipManager().getSipContactsSynchronizationManager();
		String vippieNumber = contactManager.getVippieNumber(number);
		String avatarName = VippieApplication.getSipManager().getAvatarManager()
				.getAvatarPath(vippieNumber);
		if (!"null".equals(avatarName)) {
			// load local avatar
			Bitmap bitmap = BitmapFactory
					.decodeFile("/sdcard/Vippie/avatars/" + vippieNumber
							+ "_thumbnail.jpg");
			if (bitmap != null)
				avatar.setImageBitmap(bitmap);
			else
				loadContactImage(avatar, number);
		} else
			loadContactImage(avatar, number);
	}

	/**
	 * When the provider returns no bitmap at once, the default avatar from getDefaultAvatarResId
	 * is shown. The listener passed along has an empty body, so nothing changes if a bitmap
	 * arrives later.
	 */
	private void loadContactImage(ImageView avatar, String number) {
		Contact contact = findContact(number);

		Bitmap bitmap = VippieApplication.getContactsProvider().loadContactPhoto(contact,
				contactImageListener);
		if (bitmap != null) {
			avatar.setImageBitmap(bitmap);
		} else {
			avatar.setImageResource(getDefaultAvatarResId());
		}

	}

	BitmapCallbacks.OnBitmapLoadedListener<Contact> contactImageListener = new BitmapCallbacks.OnBitmapLoadedListener<Contact>() {

		@Override
		public void onBitmapLoaded(Contact source, Bitmap bitmap) {
		}
	};

	/**
	 * The icon shows only when prepareNumber yields a number, a converted number exists and a
	 * SipUri is built for it. The visibility calls at the end run on every path, so a recycled row
	 * never keeps an earlier row's icon. A blank note or one equal to "?" is not shown.
	 */
	private void updatePresence(ImageView statusIcon, TextView statusText,
			String number) {

		boolean icon = false;
		boolean text = false;

		PresenceManager manager = VippieApplication.getSipManager()
				.getPresenceManager();
		SipContactsSynchronizationManager contactManager = VippieApplication
				.getSipManager().getSipContactsSynchronizationManager();

		number = SipContactsSynchronizationManager.prepareNumber(number);

		if (number != null) {
			String vippieNumber = contactManager.getVippieNumber(number);
			if (!StringUtils.isEmpty(vippieNumber)) {
				SipUri uri = SipUri.create(vippieNumber, SipServersManager
						.getServerForNumber(vippieNumber), "", "");

				if (uri != null) {
					PresenceStatus status = manager.getPresenceStatus(uri);
					LogFacade.debug("Calls log list adapter entry: sipuri: "
							+ uri.toString() + "presence status: "
							+ status.getStatus());
					statusIcon.setImageResource(status.getStatusIcon());
					icon = true;
					String note = status.getNote();

					if (statusText != null && !StringUtils.isBlank(note)
							&& !note.equals("?")) {
						statusText.setText(note);
						text = true;
					}
				}
			}
		}

		statusIcon.setVisibility(icon ? View.VISIBLE : View.GONE);
		if (statusText != null) {
			statusText.setVisibility(text ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns null for a null username without calling the provider.
	 */
	private Contact findContact(String username) {
		ContactsProvider provider = VippieApplication.getContactsProvider();

		Contact contact = null;
		if (username != null) {
			contact = provider.getContactByNumber(username, true);
		}
		return contact;
	}

	/**
	 * Used whenever no avatar bitmap is found, so overriding it changes the placeholder for every
	 * such row.
	 */
	public int getDefaultAvatarResId() {
		return R.drawable.ic_list_contact;

	}

	/**
	 * Keeps the given array reference as is and redraws the list.
	 */
	public void setEntries(CallsLogEntry[] entries) {
		this.entries = entries;
		notifyDataSetChanged();
	}

	/**
	 * Pairs a result array with the time it was taken, so setData can pass both to the adapter in
	 * one step. The array is kept by reference.
	 */
	public static class CallsLogSnapshot {

		private CallsLogEntry[] entries;
		private long timestamp;

		public CallsLogSnapshot(CallsLogEntry[] entries, long timestamp) {
			super();
			this.entries = entries;
			this.timestamp = timestamp;
		}

		public CallsLogEntry[] getEntries() {
			return entries;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Records the snapshot's timestamp before showing its entries.
	 */
	public void setData(CallsLogSnapshot data) {
		lastUpdated = data.getTimestamp();
		CallsLogEntry[] entries = data.getEntries();
		setEntries(entries);
	}

	/**
	 * Returns null when no entries are set, whereas getItem indexes the array directly.
	 */
	public CallsLogEntry getEntry(int position) {
		return entries != null ? entries[position] : null;
	}

	/**
	 * Types 0 to 3 are the call types CallsLogImpl stores. Any other type returns 0, which is not
	 * a drawable id.
	 */
	protected int getIconResource(CallsLogEntry entry) {
		switch (entry.getType()) {
		case 0:
			return R.drawable.ic_list_incoming_call;
		case 1:
			return R.drawable.ic_list_outgoing_call;
		case 2:
			return R.drawable.ic_list_incoming_missed;
		case 3:
			return R.drawable.ic_list_outgoing_failed;
		default:
			return 0;
		}
	}

	protected String getDay(CallsLogEntry entry) {

		Date callTime = entry.getDate();

		String dateTime = DateFormatter.formatDate(context, callTime);

		LogFacade.debug("CallsLogListAdapter: getDateDay: " + entry.getDate()
				+ " after parse " + dateTime);

		return dateTime;
	}

	protected String getTime(CallsLogEntry entry) {

		Date callTime = entry.getDate();

		return DateFormatter.formatTime(context, callTime);

	}

	private String getDateLabel(CallsLogEntry entry) {
		Date callTime = entry.getDate();
		return DateFormatter.formatDateOrTime(context, callTime);
	}

	protected String getDurationText(CallsLogEntry entry) {

		int duration = entry.getDuration();

		return DateFormatter.formatDuration(duration);

	}

	public long getLastUpdated() {
		return lastUpdated;
	}

}
