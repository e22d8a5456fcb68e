/*
 * Adds an edit mode to the call-log list: toggleEditMode flips one flag and redraws, and each row
 * drawn by getView then shows or hides its remove button to match. The click handler for that
 * button comes from the subclass through getRemoveClickListener, one per entry.
 */
package unique.packagename.callslog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.callslog.CallsLogEntry;

import unique.packagename.R;

/**
 * Call-log list whose rows show a remove button while edit mode is on.
 */
public abstract class EditableCallsLogAdapter extends CallsLogListAdapter {

	private boolean editMode;

	public EditableCallsLogAdapter(Context context) {
		super(context, true, true);
	}

	/**
	 * Asked each time a row is drawn in edit mode, for the entry at that row's position.
	 */
	public abstract View.OnClickListener getRemoveClickListener(CallsLogEntry entry);

	public void toggleEditMode() {
		editMode = !editMode;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The parent may hand back a recycled row, so the button's visibility and listener are set
		// again on every bind rather than trusted from a previous entry.
		View row = super.getView(position, view, parent);
		View removeButton = row.findViewById(R.id.calllog_row_remove);
		// Row layouts without a remove button are returned unchanged.
		if (removeButton != null) {
			removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
			// With edit mode off the listener is cleared, so a recycled row holds no handler for
			// an entry it no longer shows.
			removeButton.setOnClickListener(editMode ? getRemoveClickListener(getEntry(position)) : null);
		}
		return row;
	}
}
