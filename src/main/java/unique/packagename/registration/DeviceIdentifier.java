/*
 * Derives a stable device identifier string. A raw id is taken from ANDROID_ID, or from hardware
 * sources when that id is unusable; the settings suffix is appended, and the result is hashed and
 * split with dashes. Unusable means null, one specific fixed value, or shorter than 15 characters,
 * and the same test guards both the primary and the fallback paths. A last-resort random id is
 * persisted in shared preferences so repeated calls keep returning the same value.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvatra.util.LogFacade;

import java.math.BigInteger;
import java.security.SecureRandom;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class DeviceIdentifier {

	// Hashed id split into 8-4-4-4-rest groups
	public static String getFormattedDeviceId() {
		String unformattedId = getHashedDeviceId();
		StringBuilder sb = new StringBuilder(unformattedId);
		// Each offset counts the dashes already inserted, so 13 is 8 characters, one dash and 4
		// more; the hash must have at least 20 characters or insert throws.
		sb.insert(8, "-");
		sb.insert(13, "-");
		sb.insert(18, "-");
		sb.insert(23, "-");
		return sb.toString();
	}

	private static String getHashedDeviceId() {
		// Changing the suffix setting changes the resulting id.
		return StringUtils.hash(getRawDeviceId(VippieApplication.getAppContext())
				+ VippieApplication.getSettings().getDeviceIdSuffix());
	}

	private static String getRawDeviceId(Context context) {
		String udid = "";
		udid = getAndroidId(context);
		if (isUnusableId(udid)) {
			udid = getHardwareId(context);
		}
		return udid;
	}

	private static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	// Falls back to serial, build id, android id and finally a stored random id
	public static String getHardwareId(Context context) {
		String rv = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		// The fallback chain runs only when the telephony id is null, so a non-null telephony id
		// is returned even if it is short. Below GINGERBREAD rv stays null, and the unusable check
		// moves on to Build.ID.
		if (rv == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				rv = Build.SERIAL;
			if (isUnusableId(rv)) {
				rv = Build.ID;
				if (isUnusableId(rv)) {
					rv = getAndroidId(context);
					if (isUnusableId(rv)) {
						rv = getRandomUdid(context);
					}
				}
			}
		}

		return rv;
	}

	private static String getRandomUdid(Context context) {
		String rv = "";
		SharedPreferences sp = context.getSharedPreferences(
				"pref.udid.random", Context.MODE_PRIVATE);
		rv = sp.getString("random_udid", "");
		if (StringUtils.isEmpty(rv)) {
			SharedPreferences.Editor ed = sp.edit();
			SecureRandom sr = new SecureRandom();
			// 64 random bits printed as hex give up to 16 characters, fewer when the leading bits
			// are zero; commit writes synchronously, so the next call reads the same value.
			rv = new BigInteger(64, sr).toString(16);
			ed.putString("random_udid", rv);
			ed.commit();
			LogFacade.error("DeviceId : random udid " + rv);
		}

		return rv;
	}
	
	static private boolean isUnusableId(String udid) {
		return (udid == null || udid.equals("9774d56d682e549c")
				|| udid.length() < 15 ? true : false);
	}

}
