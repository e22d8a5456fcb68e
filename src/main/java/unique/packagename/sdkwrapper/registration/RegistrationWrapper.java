/*
 * Drives account registration and login through two handlers. A phone-number RegistrationHandler
 * covers SMS or call-back activation, number changes and login without a password. An account
 * RegistrationHandler covers username sign-up and login with a password. The constructor wraps
 * each caller-supplied state provider in an adapter of the matching listener type, so every
 * outcome a handler reports reaches its provider one to one. Calls return nothing; results arrive
 * only through those providers, and which provider hears about a call depends on the handler the
 * call uses, not on the method name.
 */
package unique.packagename.sdkwrapper.registration;

import android.content.Context;

import unique.packagename.registration.DeviceIdentifier;
import unique.packagename.registration.account.RegistrationResultListener;
import unique.packagename.registration.activation.RegistrationHandler;
import unique.packagename.registration.activation.RegistrationListener;
import unique.packagename.sdkwrapper.registration.id.IRegistrationStateProvider;

public class RegistrationWrapper implements IRegistrationWrapper {

    /**
     * Number-based flow; its events go to the number provider.
     */
    private RegistrationHandler numberRegistration;

    /**
     * Written out in full because it shares its simple name with the activation
     * RegistrationHandler imported above; its events go to the id provider.
     */
    private unique.packagename.registration.account.RegistrationHandler usernameRegistration;

    /**
     * The id provider type is imported; the number provider type has the same simple name, so it
     * is written out in full.
     */
    public RegistrationWrapper(Context context, final IRegistrationStateProvider registrationStateProviderId, final unique.packagename.sdkwrapper.registration.number.IRegistrationStateProvider
            registrationStateProviderNumber) {

        numberRegistration = new RegistrationHandler(context, toNumberListener(registrationStateProviderNumber));
        usernameRegistration = new unique.packagename.registration.account.RegistrationHandler(context, toIdListener(registrationStateProviderId));

        // Only the number handler gets the hardware id; the account handler is given none here.
        String deviceId = DeviceIdentifier.getHardwareId(context);
        numberRegistration.setDeviceId(deviceId);
    }


    @Override
    public void registerWithSms(final String number, String code) {
        // False marks a first registration rather than a number change; the SMS and call-back
        // variants differ only in the third argument, "-1" here and "-2" in registerWithCallback.
        boolean isChangePhone = false;
        numberRegistration.startRegistration(number, code, "-1", isChangePhone);

    }

    @Override
    public void registerWithCallback(final String number, String code) {
        boolean isChangePhone = false;
        numberRegistration.startRegistration(number, code, "-2", isChangePhone);
    }

    /**
     * Second step after registerWithSms or registerWithCallback; the change flag is false to match
     * them. A changed number goes through activateChangedNumber instead, which passes true.
     */
    @Override
    public void activate(String number, String code, String activationCode) {
        boolean isChangePhone = false;
        numberRegistration.sendStep2(number, code, activationCode, isChangePhone);

    }

    /**
     * Same call as registerWithSms except that the change flag is true; activateChangedNumber then
     * passes the same flag.
     */
    @Override
    public void changePhoneNumberWithSms(String number, String code) {
        boolean isChangePhone = true;
        numberRegistration.startRegistration(number, code, "-1", isChangePhone);
    }

    @Override
    public void changePhoneNumberWithCallback(String number, String code) {
        boolean isChangePhone = true;
        numberRegistration.startRegistration(number, code, "-2", isChangePhone);
    }

    /**
     * Completes a number change started by either changePhoneNumber method.
     */
    @Override
    public void activateChangedNumber(String number, String code, String activationCode) {
        boolean isChangePhone = true;
        numberRegistration.sendStep2(number, code, activationCode, isChangePhone);
    }

    /**
     * Goes through the account handler; its outcome comes back through the id provider callbacks.
     */
    @Override
    public void registerWithUsername(String newUser, String userPass, String email) {
        usernameRegistration.registerWithId(newUser, userPass, email);
    }

    /**
     * Runs on the account handler, so results reach the id provider even though the first argument
     * is named as a number.
     */
    @Override
    public void loginWithPassword(String vippieNumber, String vippiePass, String countryCode) {
        usernameRegistration.loginWithId(vippieNumber, vippiePass, countryCode);
    }

    /**
     * Unlike loginWithPassword, this uses the number handler, so its outcome goes to the number
     * provider.
     */
    @Override
    public void loginWithoutPassword(String number, String code) {
        numberRegistration.sendLoginAsync(number, code);
    }


    /**
     * Builds the account handler's listener: each of its fourteen callbacks calls the provider
     * method of the same name with the same arguments.
     */
    private RegistrationResultListener toIdListener(final IRegistrationStateProvider provider) {
        return new RegistrationResultListener() {
            @Override
            public void onConnectionError() {
                provider.onConnectionError();
            }

            @Override
            public void onServerInternalError() {
                provider.onServerInternalError();
            }

            @Override
            public void onUnknownError() {
                provider.onUnknownError();
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                provider.onBadlyDeactivatedAccount();
            }

            @Override
            public void onUsedVippieId(String newVippieId) {
                provider.onUsedVippieId(newVippieId);
            }

            @Override
            public void onUsedEmail(String email) {
                provider.onUsedEmail(email);
            }

            @Override
            public void onWrongEmail(String email) {
                provider.onWrongEmail(email);
            }

            @Override
            public void onWrongUserPass() {
                provider.onWrongUserPass();
            }

            @Override
            public void onWaitingForActivation(String email, String newUser) {
                provider.onWaitingForActivation(email, newUser);
            }

            @Override
            public void onNotActivated() {
                provider.onNotActivated();
            }

            // The four values pass on in the same order; the provider declares them under other
            // names.
            @Override
            public void onAccount(String login, String password, String country, String cosOld) {
                provider.onAccount(login, password, country, cosOld);
            }

            @Override
            public void onTooManyDevices() {
                provider.onTooManyDevices();
            }

            @Override
            public void onEnd() {
                provider.onEnd();
            }

            @Override
            public void onStart() {
                provider.onStart();
            }
        };
    }


    /**
     * Builds the number handler's listener: each of its twenty-one callbacks calls the provider
     * method of the same name with the same arguments.
     */
    private RegistrationListener toNumberListener(final unique.packagename.sdkwrapper.registration.number.IRegistrationStateProvider provider) {
        return new RegistrationListener() {
            @Override
            public void onConnectionError() {
                provider.onConnectionError();
            }

            @Override
            public void onServerInternalError() {
                provider.onServerInternalError();
            }

            @Override
            public void onUnknownError() {
                provider.onUnknownError();
            }

            @Override
            public void onBadlyDeactivatedAccount() {
                provider.onBadlyDeactivatedAccount();
            }

            // The Boolean passes on as the same object, so a null reaches the provider as null.
            @Override
            public void onSmsState(Boolean smsPaid) {
                provider.onSmsState(smsPaid);
            }

            // Login, password, country code and raw number keep their order here and in
            // onAccountAlreadyExists.
            @Override
            public void onAccountActivated(String login, String password, String countryCode, String rawPhoneNumber) {
                provider.onAccountActivated(login, password, countryCode, rawPhoneNumber);
            }

            @Override
            public void onAccountAlreadyExists(String login, String password, String countryCode, String rawPhoneNumber) {
                provider.onAccountAlreadyExists(login, password, countryCode, rawPhoneNumber);
            }

            @Override
            public void onApiErrorSmsSentError() {
                provider.onApiErrorSmsSentError();
            }

            @Override
            public void onWrongNumberSmsSentError() {
                provider.onWrongNumberSmsSentError();
            }

            @Override
            public void onBlacklistedNumberSmsSentError() {
                provider.onBlacklistedNumberSmsSentError();
            }

            @Override
            public void onTooManySmsRequests() {
                provider.onTooManySmsRequests();
            }

            @Override
            public void onWrongAuthorizationCode() {
                provider.onWrongAuthorizationCode();
            }

            @Override
            public void onTooManyAuthorizationAttempts() {
                provider.onTooManyAuthorizationAttempts();
            }

            @Override
            public void onSmsPending() {
                provider.onSmsPending();
            }

            @Override
            public void onCallbackUsed() {
                provider.onCallbackUsed();
            }

            @Override
            public void onFeedbackSent(boolean success) {
                provider.onFeedbackSent(success);
            }

            @Override
            public void onCallbackStarted() {
                provider.onCallbackStarted();
            }

            @Override
            public void onAccountActivationError() {
                provider.onAccountActivationError();
            }

            @Override
            public void onAlreadyExistNumberError() {
                provider.onAlreadyExistNumberError();
            }

            @Override
            public void onAlreadyAssignedNumberError() {
                provider.onAlreadyAssignedNumberError();
            }

            @Override
            public void onNeedPassword() {
                provider.onNeedPassword();
            }
        };
    }

}
