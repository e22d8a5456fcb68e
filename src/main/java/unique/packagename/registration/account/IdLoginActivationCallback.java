/*
 * Reacts to the replies of the phone-number login lookup that IdLoginFragment starts through the
 * activation RegistrationHandler, and applies a few of them to the fragment. Connection and
 * badly-deactivated errors become long toasts. An existing account is shown with its number joined
 * to the calling code. A password request moves the fragment into its password step. Each reaction
 * is wrapped in a Runnable and posted through the fragment's countryHelper instead of running in
 * place.
 */
package unique.packagename.registration.account;

import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.registration.activation.RegistrationListener;
import unique.packagename.sip.PhoneNumberFormatter;

class IdLoginActivationCallback implements RegistrationListener {
	/**
	 * Set once by the constructor; every reaction reads the fragment's countryHelper, activity,
	 * loginMode or showExistingAccount through it.
	 */
	final IdLoginFragment fragment;

	IdLoginActivationCallback(IdLoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onServerInternalError() {
		return;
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
		fragment.countryHelper.post(new Runnable() {
			public void run() {
				Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
			}
		}, "onConnectionError");
	}

	@Override
	public void onWrongNumberSmsSentError() {

	}

	@Override
	public void onWrongAuthorizationCode() {


	}

	@Override
	public void onTooManySmsRequests() {

	}

	@Override
	public void onTooManyAuthorizationAttempts() {

	}

	@Override
	public void onSmsState(Boolean isSmsValidated) {

	}

	@Override
	public void onSmsPending() {

	}

	@Override
	public void onFeedbackSent(boolean successfullySent) {

	}

	@Override
	public void onCallbackUsed() {

	}

	@Override
	public void onCallbackStarted() {


	}

	@Override
	public void onBlacklistedNumberSmsSentError() {
		return;
	}

	@Override
	public void onApiErrorSmsSentError() {
		return;
	}

	@Override
	public void onAlreadyExistNumberError() {
		return;
	}

	@Override
	public void onAlreadyAssignedNumberError() {

	}

	@Override
	public void onAccountAlreadyExists(final String un, final String up,
			final String callingCode, final String number) {
		fragment.countryHelper.post(
				new Runnable() {
					public void run() {
						// The id slot is passed empty and the number is joined to its calling code
						// by PhoneNumberFormatter, the same shape IdLoginCallback.onAccount uses
						// for numeric logins.
						fragment.showExistingAccount(un, up, callingCode, "", PhoneNumberFormatter.addCountryCode(number, callingCode));
					}
				},
				"onConnectionError");
	}

	@Override
	public void onAccountActivationError() {

	}

	@Override
	public void onAccountActivated(String un, String up, String dialCode, String number) {
	}

	@Override
	public void onNeedPassword() {
		fragment.countryHelper.post(
				new Runnable() {
					public void run() {
						// Country visibility is set first because setMode applies that flag.
						// Entering NEED_PASS_TO_AUTH shows the password row, and submitCredentials
						// then sends the next press to loginWithId instead of repeating the number
						// lookup.
						fragment.loginMode.setCountryVisible(true);
						fragment.loginMode.setMode(IdLoginFragment.LoginMode.NEED_PASS_TO_AUTH);
					}
				},
				"onConnectionError");
	}

}
