/*
 * Callbacks for username and password registration and login. Beyond the shared errors, they
 * report a taken id or email, a wrong email or credentials, a pending or missing activation, too
 * many devices, the returned account, and the start and end of a request.
 */
package unique.packagename.sdkwrapper.registration.id;

import unique.packagename.sdkwrapper.registration.IBaseRegistrationStateProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationStateProvider {

    void onUsedVippieId(String newVippieId);

    void onUsedEmail(String email);

    void onWrongEmail(String email);

    void onWrongUserPass();

    void onWaitingForActivation(String email, String newUser);

    void onNotActivated();

    void onAccount(final String vipId, final String pass, final String confirmationId, String email);

    void onTooManyDevices();

    void onEnd();

    void onStart();

}
