/*
 * Callbacks through which registration reports four failure kinds: server internal, unknown, badly
 * deactivated account and connection errors.
 */
package unique.packagename.registration;

public interface RegistrationErrorListener {
    public abstract void onServerInternalError();
    public abstract void onUnknownError();
    public abstract void onBadlyDeactivatedAccount();
    public abstract void onConnectionError();
}
