package unique.packagename.sdkwrapper.registration;

/**
 * Phone-number methods go to the activation handler, and username methods to the account
 * registration handler. Results come back only through the state providers passed to
 * RegistrationWrapper.
 */
public interface IRegistrationWrapper {

    /**
     * send activation code using sms
     */
    void registerWithSms(final String number, String code);

    /**
     * send activation code using call
     */
    void registerWithCallback(final String number, String code);

    /**
     * call after the user enters activation code
     */
    void activate(String number, String code, String activationCode);

    /**
     * send activation code using sms
     */
    void changePhoneNumberWithSms(final String number, String code);

    /**
     * send activation code using call
     */
    void changePhoneNumberWithCallback(final String number, String code);

    /**
     * call after the user enters activation code
     */
    void activateChangedNumber(String number, String code, String activationCode);

    void registerWithUsername(String newUser, String userPass, String email);

    void loginWithPassword(String vippieNumber, String vippiePass, String countryCode);

    void loginWithoutPassword(String number, String code);

}
