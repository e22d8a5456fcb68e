/*
 * Callback fired when a single contact row is selected.
 */
package unique.packagename.contacts;

public interface ContactSelectListener {

	void onContactSelected(ContactRow contact);
}
