package unique.packagename.dialer;

import android.telephony.PhoneNumberUtils;

/**
 * Tells which dialled numbers must go through the phone's own dialer rather than over VoIP:
 * emergency numbers.
 */
public class NativeNumberFilter {

	public static boolean isNativeNumber(String number) {
		return number != null && PhoneNumberUtils.isEmergencyNumber(number);
	}
}
