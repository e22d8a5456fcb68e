/*
 * Receives password request progress: start and finish, enabled status, request or connection
 * failure, and the change or set outcomes.
 */
package unique.packagename.features.profile;

public interface PasswordCallback {
	void onRequestStarted();

	void onRequestFinished();

	void onPasswordStatus(boolean enabled);

	void onRequestFailed();

	void onConnectionFailed();

	void onPasswordChanged();

	void onPasswordIncorrect();

	void onOldPasswordMismatch();

	void onPasswordSet();
}
