package unique.packagename.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String checks and helpers used across the app.
 */
public class StringUtils {

	private static final String URL_SAFE = "-._~:/?#[]@!$&'()*+,;=%";

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for null, "" or whitespace only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** True when the text is a plain number, such as "48123" or "0.05". */
	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("[+-]?\\d+(\\.\\d+)?");
	}

	/** MD5 of the UTF-8 bytes as 32 lowercase hex digits. */
	public static String hash(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encodes what a URI may not hold (spaces, quotes, non-ASCII...), leaving the URL's
	 * own delimiters and existing escapes as they are, so the result can be given to HttpPost/HttpGet.
	 */
	public static String encodeUrl(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : url.getBytes("UTF-8")) {
				char c = (char) (b & 0xff);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| URL_SAFE.indexOf(c) >= 0) {
					sb.append(c);
				} else {
					sb.append(String.format("%%%02X", b & 0xff));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
