package unique.packagename.messages;

/**
 * Utility class to work with messages addresses.
 *
 */
public class AddressUtil {

	/**
	 * Call callback method depending on address value
	 * in case of SIP address - calls onSubmit, otherwise onRemove
	 * @param address
	 * @param callback
	 */
	public void dispatchAddress(String address, MessageActionListener callback) {
		// onSubmit is called for addresses accepted by isSipAddress and onRemove for all others.
		if (isSipAddress(address)) {
			callback.onSubmit(address);
		} else {
			callback.onRemove(address);
		}
	}

	/**
	 * Checks if the address is in SIP format.
	 * 
	 * @param address
	 * @return true if match
	 */
	public static boolean isSipAddress(String address) {
		// matches() must cover the whole string. The second alternative also accepts addresses
		// without the sip: prefix. A null address throws.
		return address.matches("^sip:\\S+@?[^@]*|\\S+@?[^@]*$");
	}

	public static String addScheme(String scheme, String address) {
		// Example: addScheme("sip", "bob") gives "sip:bob", and "sip:bob" is returned unchanged.
		if (address.startsWith(String.format("%s:", scheme))) {
			return address;
		}
		return String.format("%s:%s", scheme, address);
	}
	
	public static String removeScheme(String scheme, String address) {
		// The scheme is read as a regular expression and its first occurrence is removed wherever
		// it appears, not only at the start.
		return address.replaceFirst(String.format("%s:", scheme), "");
	}

	public static String removeSipScheme(String sipAddress) {
		return removeScheme("sip", sipAddress);
	}
}
