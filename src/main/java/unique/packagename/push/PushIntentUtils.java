package unique.packagename.push;

import android.content.Intent;

/**
 * Utility class for intents with push notification data.
 * Most of the methods in this class will return null if the expected key is not present
 * in the intent's extras.
 */
public abstract class PushIntentUtils {
	
	/**
	 * Shortcut for parsePushKind(getPushKey(...)). If the intent has no "key" extra, the result is
	 * 1, the default kind.
	 */
	public static int getPushKind(Intent pushIntent) {
		return parsePushKind(getPushKey(pushIntent));
	}

	/**
	 * Gets push kind from push intent's key.
	 * Intent's extras:
	 * - "key" is a bundle key for push kinds and incoming call flags (ic = incoming call, mc = missed call, tm = text message)
	 * - "cl" is a sip URI of the caller
	 * - "cdn" is a caller's vippie display name
	 * - "ci" is an image URI of the caller
	 * 
	 * @param key push intent's extra with "key" key.
	 * @return push intent's kind - 0 for call keys, 1 for message keys (also the default), 2 and 3 for the other known keys
	 */
	public static int parsePushKind(String key) {
		// Only exact, case-sensitive tokens match. A null or unknown key matches no group and
		// falls through to the default kind 1.
		if (matchesAnyToken("mc~~ic", key)) {
			return 0;
		}
		else if (matchesAnyToken("tm~~vm~~gm~~am", key)) {
			return 1;
		}
		else if(matchesAnyToken("vn", key)) {
			return 2;
		}
		else if(matchesAnyToken("cj", key)) {
			return 3;
		}
		
		return 1;
	}
	
	/**
	 * Splits the list on "~~", so "mc~~ic" yields {"mc", "ic"}. The test uses
	 * curToken.equals(tested), so a null tested value returns false.
	 */
	private static boolean matchesAnyToken(String tokens, String tested) {
		String[] tabledTokens = tokens.split("~~"); //$NON-NLS-1$
		for (String curToken : tabledTokens) {
			if (curToken.equals(tested)) {
				return true;
			}
		}
		return false;
	}

	public static String getPushKey(Intent pushIntent) {
		return pushIntent.getStringExtra("key");
	}
	
	/**
	 * @param pushIntent incoming intent
	 * @return SIP URI of caller or null when not available
	 */
	public static String getCallerAddress(Intent pushIntent) {
		return pushIntent.getStringExtra("cl");
	}
	
	/**
	 * @param pushIntent incoming intent
	 * @return image URI of caller or null when not available
	 */
	public static String getCallerImage(Intent pushIntent) {
		return pushIntent.getStringExtra("ci");
	}
	public static String getCallType(Intent pushIntent) {
		return pushIntent.getStringExtra("ct");
	}
	/**
	 * @param pushIntent incoming intent
	 * @return vippie display name of caller or null when not available
	 */
	public static String getCallerDisplayName(Intent pushIntent) {
		return pushIntent.getStringExtra("cdn");
	}

	public static class CallFlags extends PushIntentUtils {
		/**
		 * Only "mc" returns true. "ic", null and any other key return false.
		 */
		public static boolean isMissedCall(String pushKey) {
			if ("mc".equals(pushKey)) {
				return true;
			}
			else if ("ic".equals(pushKey)) {
				return false;
			}
			return false;
		}

		public static boolean isIncoming(String pushKey) {
			if ("ic".equals(pushKey)) {
				return true;
			}
			else if ("mc".equals(pushKey)) {
				return false;
			}
			return false;
		}

		/**
		 * Only the exact key "v" returns true. The call keys "ic" and "mc" return false.
		 */
		public static boolean isVideo(String pushKey) {
			if ("v".equals(pushKey)) {
				return true;
			}
			return false;
		}
	}

	public static class AttachmentTypes extends PushIntentUtils {
		// -1 plain text, 0 image, 1 video, 2 audio, 3 location
		public static int getAttachmentType(String pushKey) {
			// "lm" maps to 3 here, but parsePushKind does not list "lm", so it gets kind 1 from
			// the default.
			if ("tm".equals(pushKey)) {
				return -1;
			}
			else if ("gm".equals(pushKey)) {
				return 0;
			}
			else if ("vm".equals(pushKey)) {
				return 1;
			}
			else if ("am".equals(pushKey)) {
				return 2;
			}
			else if ("lm".equals(pushKey)) {
				return 3;
			}
			return -1;
		}
	}

	public static class DevicePlatform extends PushIntentUtils {
		/**
		 * Unknown and null keys map to 4, the same value as "pc".
		 */
		public static int getPlatform(String pushKey) {
			if ("and".equals(pushKey)) {
				return 0;
			}
			else if ("ios".equals(pushKey)) {
				return 1;
			}
			else if ("bb".equals(pushKey)) {
				return 2;
			}
			else if ("sym".equals(pushKey)) {
				return 3;
			}
			else if ("pc".equals(pushKey)) {
				return 4;
			}
			return 4;
		}
	}
}
