/*
 * Receives the contacts picked in a multi-selection, along with the request code that started it.
 */
package unique.packagename.contacts;

import java.util.List;

public interface ContactsChosenListener {

	void onContactsChosen(List<ContactRow> contacts, int requestCode);
}
