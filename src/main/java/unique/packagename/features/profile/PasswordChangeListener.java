/*
 * Takes a password change from an old to a new one, or a plain set.
 */
package unique.packagename.features.profile;

public interface PasswordChangeListener {
	void changePassword(String oldPass, String newPass);

	void setPassword(String newPass);
}
