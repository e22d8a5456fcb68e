package unique.packagename.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Single row in the contact list. Rows can be filtered.
 * 
 */
public abstract class ContactRow {
    /**
     * Returned name is used for comparison when sorting contacts alphabetically.
     * 
     * @return Current name set for the contact.
     */
    public abstract String getName();

    /**
     * Check if the row matches the given filter.
     * 
     * @param filter
     *            Filter to be matched.
     * @param mode
     *            Contacts mode.
     * @return True if it matched, false otherwise.
     */
    public abstract boolean filter(String filter, int mode);

    /**
     * @return View holding the contact info.
     */
    public abstract View getView(Context context, LayoutInflater inflater, View view, int position);

    /**
     * Returns the listener that handles selecting this row. The phone row returns the same object
     * here and from getCallbacks.
     */
    public abstract ContactSelectListener getActions();

    public abstract ContactMenuListener getCallbacks();

    /**
     * The phone row also records the call so that its actions icon is drawn invisible. Both row
     * types always return false.
     */
    public abstract boolean hideAvatar();
}
