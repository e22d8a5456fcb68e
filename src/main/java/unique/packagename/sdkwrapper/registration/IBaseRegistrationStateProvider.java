/*
 * Error callbacks shared by the number-based and the id-based registration state providers.
 */
package unique.packagename.sdkwrapper.registration;

public interface IBaseRegistrationStateProvider {

    void onConnectionError();

    void onServerInternalError();

    void onUnknownError();

    void onBadlyDeactivatedAccount();

}
