package unique.packagename.util;

import java.util.regex.Pattern;

import unique.packagename.R;

/**
 * Checks e-mail addresses typed by the user.
 */
public class EmailValidator {

	public static final int invalidEmailMsg = R.string.registration_incorrect_email;

	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	/** True for an address of the form name@domain.tld; null is not valid. */
	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
