/*
 * Builds a two-field name dialog on top of RegistrationDialog. Its save action joins the first and
 * last names and hands the result to the caller's callback. Pressing done, go or send on the
 * keyboard in the last-name field clicks the save button, so both routes run the same empty-name
 * check.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.ui.dialog.DialogCallbacks;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.util.StringUtils;

public class AddContactDialog extends RegistrationDialog {

	public AddContactDialog(Activity activity) {
		super(activity);
		setBackText(activity.getString(R.string.button_cancel));
		setGoText(activity.getString(R.string.button_save));
	}

	public static AddContactDialog createDialog(final Activity activity, final DialogCallbacks.ButtonCallback buttonCallback) {
		final AddContactDialog contactDialog = new AddContactDialog(activity);
		final View layout = contactDialog.inflateLayout(R.layout.contact_dialog_add);
		
		final EditText firstNameField = (EditText) layout.findViewById(R.id.contact_firstname);
		final EditText lastNameField = (EditText) layout.findViewById(R.id.contact_lastname);

		lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_GO ||
					actionId == EditorInfo.IME_ACTION_SEND) {
					contactDialog.goButton.performClick();
					return true;
				}
				return false;
			}
		});

		// Rejects the input only when both fields are empty; a toast duration of 0 is the short
		// length.
		contactDialog.setGoAction(new DialogCallbacks.ButtonCallback() {
			@Override
			public void onClick(final RegistrationDialog dialog, final Object...data) {
				final String firstName = firstNameField.getText().toString();
				final String lastName = lastNameField.getText().toString();
				if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
					Toast.makeText(activity, R.string.add_empty_name, 0).show();
					return;
				}
				final String name = joinName(firstName, lastName);
				// The callback receives the joined name as its only data item, which
				// VippieIdAddHandler reads as data[0].
				buttonCallback.onClick(dialog, name);
			}

			// With an empty first name the last name is returned as is; otherwise a space joins
			// them, so first "Ann" and an empty last name give "Ann " with a trailing space.
			private String joinName(final String firstName, final String lastName) {
				if (StringUtils.isEmpty(firstName)) {
					return lastName;
				} else {
					return firstName + " " + lastName;
				}
			}
		});
		return contactDialog;
	}
}
