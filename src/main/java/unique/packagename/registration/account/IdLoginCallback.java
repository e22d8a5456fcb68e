/*
 * Shows the outcome of an id or number login run by the account RegistrationHandler on
 * IdLoginFragment. That handler calls these methods from its own worker thread: onStart before the
 * request and onEnd after the reply has been dispatched. Every UI reaction is therefore posted
 * through the fragment's countryHelper. The only state kept here is the progress dialog that
 * onStart opens and onEnd cancels. A received account is shown either as an id or as a number,
 * depending on what the user typed.
 */
package unique.packagename.registration.account;

import android.app.ProgressDialog;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.sip.PhoneNumberFormatter;

class IdLoginCallback implements RegistrationResultListener {
	final IdLoginFragment fragment;

	/**
	 * Points at the dialog opened by onStart and is reset to null by onEnd; null means no dialog
	 * is tracked.
	 */
	private ProgressDialog progressDialog;

	IdLoginCallback(IdLoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onServerInternalError() {
	}

	@Override
	public void onUnknownError() {
	}

	@Override
	public void onConnectionError() {
		fragment.countryHelper.post(
				new Runnable() {
					public void run() {
						Toast.makeText(
								fragment.activity,
								fragment.getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG).show();
					}
				},
				"onConnectionError");
	}

	@Override
	public void onBadlyDeactivatedAccount() {

	}

	@Override
	public void onAccount(final String login, final String password, final String countryCode,
			final String vippieId) {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				// isNumericLogin reads the username field when the runnable runs. An id login
				// fills the id slot, and a numeric login fills the number slot with the value
				// formatted with its country code.
				if (!fragment.isNumericLogin()) {
					fragment.showExistingAccount(login, password, countryCode, vippieId, "");
				} else {
					fragment.showExistingAccount(login, password, countryCode, "", PhoneNumberFormatter.addCountryCode(vippieId, countryCode));
				}
			}
		}, "onAccount");
	}

	@Override
	public void onWrongUserPass() {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				Toast.makeText(fragment.activity,
						fragment.getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG)
						.show();
			}
		}, "onWrongUserPass");
	}

	@Override
	public void onUsedVippieId(String phoneNumber) {
	}

	@Override
	public void onUsedEmail(String email) {
	}

	@Override
	public void onWrongEmail(String email) {
	}

	@Override
	public void onWaitingForActivation(String un, String up) {
	}

	@Override
	public void onNotActivated() {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				Toast.makeText(fragment.activity,
						fragment.getText(R.string.registration_not_activated), Toast.LENGTH_LONG)
						.show();
			}
		}, "onNotActivated");
	}

	@Override
	public void onEnd() {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				// The null and isShowing checks let onEnd run when no dialog exists or it was
				// already dismissed. Resetting to null makes the next onStart's dialog the only
				// one tracked.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
			}
		}, "onEnd");
	}

	@Override
	public void onStart() {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				// ProgressDialog.show creates and displays the dialog in one call; the reference
				// is kept so onEnd can cancel it.
				progressDialog = ProgressDialog.show(fragment.activity,
						fragment.getText(R.string.profile_progress_title),
						fragment.getText(R.string.registration_loging_in));

			}
		}, "onStart");
	}

	@Override
	public void onTooManyDevices() {
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				// The too-many-devices text is a template that takes the app name as its argument.
				Toast.makeText(fragment.activity,
						fragment.getString(R.string.registration_too_many_devices, fragment.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
			}
		}, "onTooManyDevices");
	}

}
