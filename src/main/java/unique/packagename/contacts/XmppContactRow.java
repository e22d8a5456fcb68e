package unique.packagename.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.ContactPresence;
import unique.packagename.service.xmpp.XmppContact;

/**
 * Single row in the contact list containing @{link XmppContact} info.
 * 
 */
public class XmppContactRow extends ContactRow {
    /**
     * Contact name filter.
     */
    private String filter;

    /**
     * Contained @{link XmppContact} info.
     */
    private XmppContact contact;

    /**
     * Cached row name.
     */
    private String name;

    /**
     * Checks matching ranges for the current filter.
     */
    public List<Integer> matchRanges;

    /**
     * Listener for clicking contacts.
     */
    private ContactCallbacks listener;

    @Override
    public String getName() {
        // Built on first use and cleared by setContact.
        if (name == null)
            updateName();
        return name;
    }

    /**
     * Caches the formatted name for the row.
     */
    private void updateName() {
        name = XmppContactRow.formatName(contact);
    }

    /**
     * A blank name shows only the uri string. Otherwise the name comes first with the uri in
     * parentheses; for example, name "Ann" and uri "x" give "Ann (x)".
     */
    public static String formatName(XmppContact contact) {
        String name = contact.getName();
        String formatedName;
        if (name == null || name.trim().equals(""))
            formatedName = contact.getUri().getUriString();
        else
            formatedName = String.format("%s (%s)", name, contact.getUri().getUriString());

        return formatedName;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater, View rowView, int position) {
        // Loads the highlight color before updateNameView uses it.
        XmppResources.init(context);
        XmppViewHolder holder;

        // The holder lives in the tag so recycled rows skip findViewById. Each update below resets
        // its view.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.contacts_list_xmpp_row, null);
            holder = new XmppViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.contacts_row_name);
            holder.presenceView = (TextView) rowView.findViewById(R.id.contacts_row_presence_status);
            holder.avatarImage = (ImageView) rowView.findViewById(R.id.avatar_image);
            holder.statusIcon = (ImageView) rowView.findViewById(R.id.avatar_status_icon);
            rowView.setTag(holder);
        } else {
            holder = (XmppViewHolder) rowView.getTag();
        }

        updateNameView(context, holder.nameView);
        updateAvatar(context, holder.avatarImage);
        updateStatusIcon(context, holder.statusIcon);
        updatePresence(context, holder.presenceView);

        return rowView;
    }

    /**
     * Updates name displayed in row.
     * 
     * @param context
     *            Current context.
     * @param nameView
     *            Contact name view.
     */
    private void updateNameView(Context context, TextView nameView) {
        String name = getName();
        SpannableString spannable = new SpannableString(name);

        if (filter != null) {
            // Entries are start offsets, and every highlight is the length of the whole filter.
            // Each start plus that length must fit within the name.
            int filterSize = filter.length();
            if (matchRanges != null) {
                for (Integer start : matchRanges) {
                    BackgroundColorSpan colorSpan = new BackgroundColorSpan(
                            XmppResources.selectedColor);
                    spannable.setSpan(colorSpan, start, start + filterSize,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        nameView.setText(spannable);
    }

    /**
     * Updates presence status of the corresponding @{link XmppContact}.
     * 
     * @param context
     *            Current context.
     * @param presenceView
     *            Presence status view.
     */
    private void updatePresence(Context context, TextView presenceView) {
        ContactPresence presence = VippieApplication.getXmppManager()
                .getContactProvider().getContactPresence(contact);
        
        // By default the contact's stored status text is shown. The presence status replaces it
        // only in the case below.
        String text =  contact.getStatus();
        // -1: no presence, 7: offline
        if (presence.getPresence() != -1 && presence.getPresence() != 7) {
            text = presence.getStatus();
        }

        presenceView.setText(text);
    }

    /**
     * Updates status of the corresponding @{link XmppContact}.
     * 
     * @param context
     *            Current context.
     * @param statusIcon
     *            Status icon view.
     */
    private void updateStatusIcon(Context context, ImageView statusIcon) {
        ContactPresence status = VippieApplication.getXmppManager()
                .getContactProvider().getContactPresence(contact);

        // The icon depends only on the presence code, so offline and missing presence get their
        // own icons.
        statusIcon.setImageResource(ContactPresence.getStatusIconRes(status.getPresence()));
    }

    /**
     * Xmpp contact avatar.
     * 
     * @param context
     *            Current context.
     * @param imageView
     *            Avatar image view.
     */
    private void updateAvatar(Context context, ImageView imageView) {
        Bitmap image = VippieApplication.getXmppManager().getContactProvider()
                .getAvatar(contact.getUri().getUriString());
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            // The generic icon replaces any avatar left over in a recycled view.
            imageView.setImageResource(R.drawable.ic_list_contact_xmpp);
        }
    }

    @Override
    public boolean hideAvatar() {
        return false;
    }

    @Override
    public boolean filter(String filter, int mode) {
        // Always reports no match and never sets the filter or ranges.
        return false;
    }

    @Override
    public ContactSelectListener getActions() {
        // The same ContactCallbacks object serves both roles, so it must implement both listener
        // types.
        return listener;
    }

    @Override
    public ContactMenuListener getCallbacks() {
        return listener;
    }

    /**
     * @return Current row contact.
     */
    public XmppContact getContact() {
        return contact;
    }

    /**
     * Sets the current contact.
     * 
     * @param contact
     *            New @{link XmppContact} info.
     */
    public void setContact(XmppContact contact) {
        // Forces name updating
        name = null;
        this.contact = contact;
    }

    /**
     * Xmpp contact view holder.
     * 
     * 
     */
    private static class XmppViewHolder {
        public TextView nameView;
        public TextView presenceView;
        public ImageView avatarImage;
        public ImageView statusIcon;
    }

    /**
     * Xmpp contact resources.
     * 
     * 
     */
    private static class XmppResources {
        /**
         * Held statically and shared by every XMPP row.
         */
        private static boolean initialized;
        private static int selectedColor;

        /**
         * Loads all resources.
         * 
         * @param context
         *            Current context.
         */
        private static void init(Context context) {
            if (initialized) {
                return;
            }
            selectedColor = context.getResources().getColor(R.color.contact_list_text_sel);
        }
    }
}
