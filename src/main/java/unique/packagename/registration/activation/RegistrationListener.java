/*
 * Callbacks through which RegistrationHandler reports step-1, status-check, step-2 and feedback
 * outcomes, mostly from background threads. The connection, server-internal, unknown and
 * deactivated-account errors it also raises are inherited from RegistrationErrorListener.
 */
package unique.packagename.registration.activation;

import unique.packagename.registration.RegistrationErrorListener;

public interface RegistrationListener extends RegistrationErrorListener {

	void onSmsState(Boolean pending);

	void onSmsPending();

	void onCallbackUsed();

	void onCallbackStarted();

	void onAccountAlreadyExists(String login, String password, String countryCode, String rawPhoneNumber);

	void onAccountActivated(String login, String password, String countryCode, String rawPhoneNumber);

	void onApiErrorSmsSentError();

	void onWrongNumberSmsSentError();

	void onBlacklistedNumberSmsSentError();

	void onTooManySmsRequests();

	void onWrongAuthorizationCode();

	void onTooManyAuthorizationAttempts();

	void onAccountActivationError();

	void onFeedbackSent(boolean b);

	void onAlreadyExistNumberError();

	void onAlreadyAssignedNumberError();

	void onNeedPassword();

}
