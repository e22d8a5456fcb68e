/*
 * Maps a username to one message resource id, checking in order for a leading digit, invalid
 * characters, and a length of at least 6. The first failing check decides the message, and
 * usernameValidMsg means every check passed. A password is valid here when its length is at least
 * 6.
 */
package unique.packagename.util;

import unique.packagename.R;
import unique.packagename.registration.PasswordGenerator;

public class UsernameValidator {

	public static final int usernameTooShortMsg = R.string.set_username_msg_username_is_to_short;
	public static final int usernameInvalidCharsMsg = R.string.set_username_msg_only_letters_and_numbers;
	public static final int usernameStartsWithNumberMsg = R.string.set_username_msg_username_can_t_start_with_number;

	public static final int usernameValidMsg = R.string.set_username_msg_username_correct;

	public static final int passwordBadMsg = R.string.registration_password_bad;
	public static final int passwordMismatchMsg = R.string.registration_password_not_match;

	public static int getUsernameError(String username) {
		if (PasswordGenerator.startsWithDigit(username)) {
			return usernameStartsWithNumberMsg;
		}
		if (!PasswordGenerator.isValidUsername(username)) {
			return usernameInvalidCharsMsg;
		}
		if (!isUsernameLongEnough(username)) {
			return usernameTooShortMsg;
		}
		return usernameValidMsg;
	}

	/**
	 * A null argument throws NullPointerException; "abcdef" (6 characters) passes and "abcde" does
	 * not.
	 */
	public static boolean isUsernameLongEnough(String username) {
		return username.length() >= 6;
	}

	public static boolean isValidPassword(String password) {
		return isPasswordLongEnough(password);
	}

	public static boolean isPasswordLongEnough(String password) {
		return password.length() >= 6;
	}
}
