/*
 * Lists DID numbers; each row shows the number with a leading plus, a status label, a short date
 * and, in edit mode, an edit button. The numbers are copied into the adapter's own list at
 * construction. Toggling edit mode calls notifyDataSetChanged so every row is rebound, which shows
 * or hides its button. In edit mode the button is wired to the listener's onDidAdded with that
 * row's number.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateFormatter;
import unique.packagename.util.StringUtils;

/**
 * Adapter listing the user's DID numbers, with an edit button per row shown
 * in edit mode.
 * 
 */
public class NumberListAdapter extends BaseAdapter {
    /**
     * Application context. Used to create the view.
     */
    private Context context;

    /**
     * The data set used for this adapter.
     */
    private ArrayList<DidNumber> items = new ArrayList<DidNumber>();

    /**
     * Called with the row's number when its edit button is tapped; DidActivity uses it to open the
     * remove dialog.
     */
    private DidAddListener listener;

    private boolean editMode = false;

    /**
     * Constructor for a custom adapter.
     * 
     * @param items
     *            - Data set.
     * @param context
     *            - Application context.
     * @param listener
     *            - Remove listener.
     */
    public NumberListAdapter(final Context context, ArrayList<DidNumber> items, DidAddListener listener)
    {
        super();
        this.context = context;
        this.listener = listener;
        // Copies the elements into a separate list, so later changes to the caller's list are not
        // seen; a null list throws here.
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View currentView = (convertView != null) ? convertView : null;

        if (currentView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            currentView = layoutInflater.inflate(R.layout.did_numbers_list_row, null);
        }

        // Every field is set on each call because a reused row still holds the values of the row
        // it showed before.
        ImageView invite = (ImageView) currentView.findViewById(R.id.row_edit);
        TextView rowText = (TextView) currentView.findViewById(R.id.row_text);
        TextView rowDate = (TextView) currentView.findViewById(R.id.row_date);
        TextView rowDescription = (TextView) currentView.findViewById(R.id.row_description);
        DidNumber item = (DidNumber) getItem(position);
        rowText.setText(formatPhoneNumber(item.phoneNumber));
        setDescription(rowDescription, item.description);
        this.bindEditButton(invite, item);
        setDate(rowDate, item);
        return currentView;
    }

    private String formatPhoneNumber(String number) {
        // Adds the plus only when it is missing; for example, "15550100" becomes "+15550100", and
        // "+15550100" is left as it is.
        if (number.charAt(0) != '+') {
            number = "+" + number;
        }
        return number;
    }

    private void setDescription(TextView rowDescription, String description) {
        // Cleared first so a reused row does not keep an old label; "a" maps to the next-payment
        // text, "c" to the expiry text, and any other value stays blank.
        rowDescription.setText("");
        if ("a".equals(description)) {

            rowDescription.setText(R.string.did_next_payment);
        } else if ("c".equals(description)) {
            rowDescription.setText(R.string.did_expires);
        }
    }

    private void setDate(TextView rowDate, DidNumber item) {
        // Timestamps arrive as yyyy-MM-dd and are reformatted by DateFormatter.formatShortDate; an
        // empty or unparsable value leaves the date blank.
        final String sourcePattern = "yyyy-MM-dd";
        String timestamp = item.timestamp;
        if (!StringUtils.isEmpty(timestamp)) {

            try {
                Date result = DateFormatter.parseDateWithPattern(timestamp, sourcePattern);
                String finalText = DateFormatter.formatShortDate(context, result);
                rowDate.setText(finalText);

            } catch (Exception e) {
                rowDate.setText("");
                e.printStackTrace();
            }
        } else {
            rowDate.setText("");
        }
    }

    private void bindEditButton(ImageView inviteContact, final DidNumber item) {
        setEditVisibility(inviteContact);

        setEditClickListener(inviteContact, item);
    }

    private void setEditVisibility(ImageView inviteContact) {
        if (isEditMode()) {
            inviteContact.setVisibility(View.VISIBLE);
        } else {
            inviteContact.setVisibility(View.GONE);
        }
    }

    private void setEditClickListener(ImageView inviteContact, final DidNumber item) {
        // No listener is set outside edit mode; a reused row may keep an older listener, but its
        // button is GONE then and cannot be tapped.
        if (isEditMode()) {
            inviteContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onDidAdded(item);
                }
            });
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebinds the rows so every visible edit button follows the new mode.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

}
