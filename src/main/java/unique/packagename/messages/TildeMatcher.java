package unique.packagename.messages;

import java.util.regex.Pattern;

/**
 * Checks a string for a single (not doubled) tilde.
 * 
 */
public class TildeMatcher {
	/**
	 * A tilde matches only when neither neighbour is a tilde. For example, "a~b" is true, but
	 * "a~~b" and "~~~" are false.
	 */
	private static final Pattern SINGLE_TILDE = Pattern.compile("(?<!~)~(?!~)");
	public static boolean containsSingleTilde(String message) {
		return SINGLE_TILDE.matcher(message).find();
	}
}
