/*
 * Lets a caller start an add-to-phonebook flow and later receive its activity result.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.content.Intent;

public interface AddHandler {
	void handleResult(Activity context, int requestCode, Intent intent);

	void showOptions(Activity activity, int addContact);
}
