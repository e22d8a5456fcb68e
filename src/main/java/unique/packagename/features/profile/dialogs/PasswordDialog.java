/*
 * Shows a dialog for setting a new password or, when deletePasswordEnabled is true, for changing
 * an existing one after the old one is entered. A text watcher on the new-password field unlocks
 * the confirmation field once six characters are typed, and it switches the shared hint line
 * between the requirement text and an empty line. The OK button gets one of two click handlers,
 * chosen at construction. Each handler checks the fields in a fixed order, writes the first
 * problem to the hint line, and only when every check passes hands the values to the
 * PasswordChangeListener and dismisses.
 */
package unique.packagename.features.profile.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.profile.PasswordChangeListener;
import unique.packagename.ui.BaseDialog;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UsernameValidator;

public class PasswordDialog extends BaseDialog {

	private Activity activity;
	private EditText passwordField;
	private ImageButton okButton;
	private EditText confirmField;
	private TextView oldPasswordLabel;
	private TextView newPasswordLabel;
	private EditText oldPasswordField;
	private TextView hintText;
	private PasswordChangeListener listener;
	/**
	 * Requirement text, built on first use by getPasswordRequirement and then reused.
	 */
	private String passwordRequirement;

	public PasswordDialog(Activity context, boolean deletePasswordEnabled, PasswordChangeListener listener) {
		super(context);
		this.activity = context;
		this.listener = listener;
		// The activity must be assigned first because setupViews reads colors and strings through
		// it.
		setupViews(deletePasswordEnabled);
	}

	private void setupViews(boolean deletePasswordEnabled) {

		View contentView = setContentLayout(R.layout.password_dialog);
		passwordField = (EditText) contentView.findViewById(R.id.enter_password);
		confirmField = (EditText) contentView.findViewById(R.id.confirm_password);
		okButton = (ImageButton) contentView.findViewById(R.id.password_ok_ib);
		oldPasswordLabel = (TextView) contentView.findViewById(R.id.old_pass_tv);
		newPasswordLabel = (TextView) contentView.findViewById(R.id.new_pass_tv);
		LinearLayout oldPasswordHolder = (LinearLayout) contentView.findViewById(R.id.set_password_old_password_section);
		oldPasswordField = (EditText) contentView.findViewById(R.id.enter_old_password);
		hintText = (TextView) contentView.findViewById(R.id.password_dialog_hint);

		// The confirmation field starts disabled, and only the watcher below enables it, so it
		// cannot be filled in before the new password is six characters long.
		confirmField.setEnabled(false);

		// The color is set once, so every later message, including errors, shows in this color.
		hintText.setTextColor(activity.getResources().getColor(R.color.text_watcher_default_invalid));
		showMessage(getPasswordRequirement());
		confirmField.setHint(R.string.dialog_hint_confirm_pass);

		passwordField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The threshold matches the 6 formatted into the requirement text. For example, at
				// five characters confirmation stays disabled and the requirement shows; the sixth
				// character enables it and clears the hint; deleting back to five disables it
				// again but keeps what was typed in it.
				if (s.length() >= 6) {
					confirmField.setEnabled(true);
					showMessage("");
				} else {
					confirmField.setEnabled(false);
					showMessage(getPasswordRequirement());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Change mode shows the old-password section and the new-password label; set mode leaves
		// them as the layout defines them.
		if (deletePasswordEnabled) {
			newPasswordLabel.setVisibility(View.VISIBLE);
			oldPasswordHolder.setVisibility(View.VISIBLE);
			okButton.setOnClickListener(createChangeListener());
			setTitleResource(R.string.change_password);
		} else {
			okButton.setOnClickListener(createSetListener());
			setTitleResource(R.string.set_password);
		}
	}

	/**
	 * Returns listener for change password event.
	 */
	private View.OnClickListener createChangeListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run top to bottom and stop at the first failure, so only one message
				// shows; changePassword runs only after every check passes, and the dialog is then
				// dismissed.
				String oldPassword = oldPasswordField.getText().toString();
				String newPassword = passwordField.getText().toString();
				String confirmPassword = confirmField.getText().toString();
				if (StringUtils.isEmpty(oldPassword)) {
					showMessage(activity.getString(R.string.please_enter_your_old_password));
				} else if (StringUtils.isEmpty(newPassword)) {
					showError(R.string.new_password_field_cannot_be_blank_);
				} else if (!UsernameValidator.isPasswordLongEnough(newPassword)) {
					showMessage(getPasswordRequirement());
				} else if (StringUtils.isEmpty(confirmPassword)) {
					// A blank confirmation reuses the same message as a blank new password.
					showError(R.string.new_password_field_cannot_be_blank_);
				} else if (!passwordsMatch(newPassword, confirmPassword)) {
					showError(R.string.new_passwords_mismatch);
				} else {
					listener.changePassword(oldPassword, newPassword);
					dismiss();
				}
			}

		};
	}

	/**
	 * Returns listener for set password event.
	 */
	private View.OnClickListener createSetListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newPasswordField = passwordField.getText().toString();
				String confirmPasswordField = confirmField.getText().toString();


				// There is no separate empty check here; passwordsMatch also rejects an empty
				// password.
				if (!UsernameValidator.isPasswordLongEnough(newPasswordField)) {
					showMessage(getPasswordRequirement());
				} else if (!passwordsMatch(newPasswordField, confirmPasswordField)) {
					showError(R.string.passwords_mismatch);
				} else {
					listener.setPassword(newPasswordField);
					dismiss();
				}
			}
		};
	}

	/**
	 * Checks if passwords are equal.
	 */
	private boolean passwordsMatch(String password, String confirmPassword) {
		// An empty password never matches, even when the confirmation is empty too; otherwise the
		// two strings must be exactly equal, including case.
		if (StringUtils.isEmpty(password) || !password.equals(confirmPassword)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Resolves the resource and routes it through showMessage, so all feedback lands on the single
	 * hint line.
	 */
	public void showError(int messageId) {
		showMessage(activity.getString(messageId));
	}

	public void showMessage(String message) {
		hintText.setText(message);
	}

	private String getPasswordRequirement() {
		// The format runs only while the cache is empty, so later calls return the same string
		// with 6 substituted into the resource's format.
		if (StringUtils.isEmpty(passwordRequirement)) {
			passwordRequirement = String.format(activity.getString(R.string.dialog_hint_pass_requirement2),
					6);
		}
		return passwordRequirement;
	}
}
