package unique.packagename.features.voicemail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;
import com.jalvatra.sip.PresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.voicemail.VoicemailParser.VoicemailMessage;
import unique.packagename.sip.SipServersManager;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.StringUtils;

/**
 * List's adapter. For handling contact's image and date text.
 */
public class VoicemailListAdapter extends ArrayAdapter<VoicemailMessage> {

	/** The context. */
	private Context context;

	/** list of voicemails */
	private ArrayList<VoicemailMessage> voicemails = null;

	private boolean editMode = false;
	private OnVoicemailDeleteListener listener;

	/**
	 * The bitmap passed here is ignored. Only a photo returned directly by loadContactPhoto is
	 * shown.
	 */
	BitmapCallbacks.OnBitmapLoadedListener<Contact> contactLoadCallback = new BitmapCallbacks.OnBitmapLoadedListener<Contact>() {
		@Override
		public void onBitmapLoaded(Contact object, Bitmap bitmap) {
		}
	};

	/**
	 * Instantiates a new list adapter and sorts the voicemails by date, newest first.
	 * 
	 * @param context
	 *            the context
	 * @param textViewResourceId
	 *            the text view resource id
	 * @param voicemails
	 *            the voicemails to show
	 * @param listener
	 *            called when a voicemail is to be deleted
	 */
	public VoicemailListAdapter(Context context, int textViewResourceId, ArrayList<VoicemailMessage> voicemails,
			OnVoicemailDeleteListener listener) {
		// The caller's list is handed to ArrayAdapter and sorted in place. The caller sees the new
		// order too, and positions stay aligned everywhere.
		super(context, textViewResourceId, voicemails);
		this.voicemails = voicemails;
		this.context = context;
		this.listener = listener;
		sortByDate();
	}

	private void sortByDate() {
		Comparator<VoicemailMessage> comp = new Comparator<VoicemailMessage>() {

			public int compareMessages(VoicemailMessage o1, VoicemailMessage o2) {
				try {
					Date date1 = parseDate(o1.messageStart);
					Date date2 = parseDate(o2.messageStart);
					// Newest first: a later start date sorts ahead of an earlier one. A message whose
					// date fails to parse sorts after one whose date parses.
					return date2.compareTo(date1);
				} catch (ParseException e) {
					LogFacade.error("VoicemailListAdapter error during compare: parsing date error ", e);
					boolean ok1 = parses(o1.messageStart);
					boolean ok2 = parses(o2.messageStart);
					return ok1 == ok2 ? 0 : (ok1 ? -1 : 1);
				}
			}

			@Override
			public int compare(VoicemailMessage object1, VoicemailMessage object2) {
				return compareMessages(object1, object2);
			}
		};
		Collections.sort(voicemails, comp);

	}

	private boolean parses(String date) {
		try {
			parseDate(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses the recycled row when one is given and inflates only otherwise.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.voicemail_list_row, null);
		}

		ImageView avatarImageView = (ImageView) row.findViewById(R.id.avatar_image);
		ImageView avatarStatusIcon = (ImageView) row.findViewById(R.id.avatar_status_icon);
		TextView voicemailFrom = (TextView) row.findViewById(R.id.voicemail_from);
		TextView voicemailDate = (TextView) row.findViewById(R.id.voicemail_date);
		TextView voicemailDuration = (TextView) row.findViewById(R.id.voicemail_duration);
		ImageView voicemailCall = (ImageView) row.findViewById(R.id.voicemail_call);
		ImageView voicemailDelete = (ImageView) row.findViewById(R.id.voicemail_remove);

		VoicemailMessage message = voicemails.get(position);

		if (message != null) {
			if (voicemailFrom != null) {
				// Sender text is cleared unless the caller ANI maps to a known number. It shows the
				// contact's name, or the parsed displayName when that name is empty.
				String cname = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
						.getPhoneNumber(message.callerAni);
				if (cname != null) {
					Contact c = VippieApplication.getContactsProvider().getContactByNumber(cname, true);
					String name = c.getDisplayName();
					if (StringUtils.isEmpty(name)) {
						name = message.displayName;
					}
					// Spaces become non-breaking so the name does not wrap between words. For
					// example, "Ann Lee" becomes "Ann&#160;Lee". Html.fromHtml also interprets any
					// markup in the name.
					voicemailFrom.setText(Html.fromHtml(name.replace(" ", "&#160;")));
				} else {
					voicemailFrom.setText("");
				}
			}
			if (voicemailDate != null) {
				voicemailDate.setText(formatDate(message.messageStart));
			}
			if (voicemailDuration != null) {
				voicemailDuration.setText(DateFormatter.formatDuration(message.duration));
			}
			if (avatarImageView != null) {
				loadAvatar(avatarImageView, message.displayName);
				setStatusIcon(avatarStatusIcon, message.callerAni);
			}
			// A row shows either the dial button or the delete button, never both. setEditMode
			// switches which one.
			if (!this.editMode) {
				setDialOnClick(voicemailCall, message, row.getContext());
				voicemailCall.setVisibility(View.VISIBLE);
				voicemailDelete.setVisibility(View.GONE);
			} else {
				setRemoveOnClick(voicemailDelete, message, this.context);
				voicemailDelete.setVisibility(View.VISIBLE);
				voicemailCall.setVisibility(View.GONE);
			}
		}
		return row;
	}

	private void setStatusIcon(ImageView avatarStatusIcon, String callerAni) {
		if (!StringUtils.isEmpty(callerAni)) {
			String host = SipServersManager.getServerForNumber(callerAni);
			// The icon is set only for a non-empty ANI that yields a uri. Otherwise it is left as
			// it is.
			SipUri sipuri = SipUri.create(callerAni, host, "", "");
			if (sipuri != null) {
				PresenceManager.PresenceStatus presenceStatus = VippieApplication.getSipManager().getPresenceManager()
						.getPresenceStatus(sipuri);
				LogFacade.debug("Calls log list adapter entry: sipuri: " + sipuri.toString() + "presence status: "
						+ presenceStatus.getStatus());
				avatarStatusIcon.setImageResource(presenceStatus.getStatusIcon());
			}
		}

	}

	private void loadAvatar(ImageView imageView, String displayName) {
		String user = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
				.getVippieNumber(displayName);
		String largeCloudUri = VippieApplication.getSipManager().getAvatarManager().getAvatarPath(user);
		// Compared against the string "null", not a null reference. For user "u1" the file read is
		// /sdcard/Vippie/avatars/u1_thumbnail.jpg.
		if (!"null".equals(largeCloudUri)) {
			String filename;
			filename = "/sdcard/Vippie/avatars/" + user;
			filename += "_thumbnail.jpg";
			Bitmap img = BitmapFactory.decodeFile(filename);
			if (img != null) {
				imageView.setImageBitmap(img);
				return;
			}
		}
		// Local avatar not found, try to load contact's photo
		loadContactImage(imageView, displayName);
	}

	/**
	 * Load contact image.
	 * 
	 * @param imageView
	 *            the image view
	 * @param number
	 *            the number
	 */
	private void loadContactImage(ImageView imageView, String number) {
		Bitmap bitmap = null;
		Contact contact = findContact(number);
		// The "number" here is the display name passed from loadAvatar. contact is null when that
		// name is null.
		bitmap = VippieApplication.getContactsProvider().loadContactPhoto(contact, contactLoadCallback);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(getDefaultAvatarResId());
		}
	}

	/**
	 * Find contact by number.
	 * 
	 * @param number
	 *            the number
	 * @return the contact
	 */
	private Contact findContact(String number) {
		Contact contact = null;
		ContactsProvider contactsProvider = VippieApplication.getContactsProvider();
		if (number != null) {
			contact = contactsProvider.getContactByNumber(number, true);
		}
		return contact;
	}

	/**
	 * Gets the default avatar resource id.
	 * 
	 * @return resource id.
	 */
	public int getDefaultAvatarResId() {
		return R.drawable.ic_list_contact;
	}

	private void setDialOnClick(ImageView button, final VoicemailMessage message, final Context context) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VoicemailList.dialVoicemail(context, message.id);

			}
		});
	}

	private void setRemoveOnClick(ImageView button, final VoicemailMessage message, final Context context2) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener supplied by VoicemailList deletes the message and replaces this
				// adapter.
				listener.onDelete(message.id);

			}
		});
	}

	private CharSequence formatDate(String date) {
		Date d;
		try {
			d = parseDate(date);
			return DateFormatter.formatDateTimeMultiline(context, d);
		} catch (ParseException e) {
			LogFacade.error("VoicemailListAdapter: error parsing voicemail date: ", e);
		}
		// An unparseable date shows as empty text instead of failing the row.
		return "";
	}

	protected Date parseDate(String date) throws ParseException {
		return DateFormatter.parseDate(date);
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Redraws the rows so the dial and delete buttons swap at once.
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
	}

}
