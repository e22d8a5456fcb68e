/*
 * Callbacks for phone-number registration, activation and number change. Beyond the shared errors,
 * they report SMS state and sending failures, call-back progress, a wrong activation code or too
 * many attempts, number conflicts, a required password, and the login, password, country code and
 * raw number of an activated or existing account.
 */
package unique.packagename.sdkwrapper.registration.number;

import unique.packagename.sdkwrapper.registration.IBaseRegistrationStateProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationStateProvider {

    void onSmsState(Boolean smsPaid);

    void onAccountActivated(String login, String password, String countryCode, String rawPhoneNumber);

    void onAccountAlreadyExists(String login, String password, String countryCode, String rawPhoneNumber);

    void onApiErrorSmsSentError();

    void onWrongNumberSmsSentError();

    void onBlacklistedNumberSmsSentError();

    void onTooManySmsRequests();

    void onWrongAuthorizationCode();

    void onTooManyAuthorizationAttempts();

    void onSmsPending();

    void onCallbackUsed();

    void onFeedbackSent(boolean success);

    void onCallbackStarted();

    void onAccountActivationError();

    void onAlreadyExistNumberError();

    void onAlreadyAssignedNumberError();

    void onNeedPassword();


}
