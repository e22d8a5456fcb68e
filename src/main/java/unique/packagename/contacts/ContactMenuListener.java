/*
 * Callbacks for building a context menu for one contact row and handling the chosen item, with the
 * menu group passed alongside.
 */
package unique.packagename.contacts;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public interface ContactMenuListener {

	void onCreateContactMenu(ContactRow contact, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	boolean onContactMenuItemSelected(ContactRow contact, int group, MenuItem item);
}
