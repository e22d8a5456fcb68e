/*
 * Turns PasswordManager outcomes into UI changes on the activity, always through runOnUiThread.
 * Request start and end show or hide the shared progress dialog. Results show toasts or update the
 * password field's masked text, hint and click listener.
 */
package unique.packagename.features.profile;

import android.text.InputType;

import unique.packagename.R;

class PasswordCallbackImpl implements PasswordCallback {

	final MyProfileActivity activity;

	PasswordCallbackImpl(MyProfileActivity ac) {
		activity = ac;
	}

	@Override
	public void onRequestStarted() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The dialog is shown again only when it still exists but is hidden. After onStop
				// has set it to null, nothing is shown.
				if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
					activity.showProgressDialog();
				}
			}
		});
	}

	@Override
	public void onRequestFinished() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Skipped while the activity is finishing. This dismissal also cancels loadTask
				// through the activity's dismiss listener.
				if (activity.progressDialog != null && activity.progressDialog.isShowing() && !activity.isFinishing()) {
					activity.progressDialog.dismiss();
				}
			}
		});

	}

	@Override
	public void onPasswordSet() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.password_set_success));
				activity.passwordView.setText("******");
				activity.passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// The listener is rebuilt with true, because a password now exists.
				activity.passwordView.setOnClickListener(activity.createPasswordClickListener(true));
			}
		});

	}

	@Override
	public void onPasswordStatus(final boolean enabled) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.passwordView.setOnClickListener(activity.createPasswordClickListener(enabled));
				// A set password shows a masked placeholder. Otherwise the field only shows a hint
				// asking the user to set one.
				if (enabled) {

					activity.passwordView.setText("******");
					activity.passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					activity.passwordView.setHint(R.string.set_password);
				}
			}
		});

	}

	@Override
	public void onRequestFailed() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.password_unknown_error));
			}
		});

	}

	@Override
	public void onOldPasswordMismatch() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.password_wrong_old_pass));
			}
		});

	}

	@Override
	public void onPasswordChanged() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.password_changed));
			}
		});

	}

	@Override
	public void onConnectionFailed() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.password_communication_error));
			}
		});

	}

	@Override
	public void onPasswordIncorrect() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.showShortToast(activity.getString(R.string.new_password_equals_old_error));
			}
		});
	}

}
