package unique.packagename.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalvatra.settings.Settings;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileActivity;

/**
 * Edits the presence status shown in a field: a dialog prefilled with the stored status; OK
 * shows the new text in the field and stores and publishes it.
 */
public class TextFieldEditor {

	private final Activity activity;
	private final Settings settings;

	public TextFieldEditor(Activity activity, Settings settings) {
		this.activity = activity;
		this.settings = settings;
	}

	public void edit(final EditText field) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		String current = settings.getPresenceStatus();
		if (current != null) {
			input.setText(current);
			input.setSelection(current.length());
		}
		input.setHint(field.getHint());

		new AlertDialog.Builder(activity)
				.setView(input)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String status = input.getText().toString();
						field.setText(status);
						MyProfileActivity.updateServerSetting(status);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}
}
