/*
 * Sends C2DM register and unregister requests to the Google services package as service intents,
 * and keeps the registration id and retry backoff in the private "c2dm" preferences. The id reads
 * as an empty string when none is stored, and clearing writes an empty string rather than removing
 * the key. The backoff reads as 30000 until one is set.
 */
package unique.packagename.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts C2DM registration and unregistration and keeps the registration id and the retry
 * backoff in private preferences.
 */
public class C2DMRegistrationHelper {
	private static final String PREFERENCES = "c2dm";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 30000;
	/** The Google services package that serves the C2DM registration intents. */
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		// The app extra is a broadcast PendingIntent, which tells the registration service which
		// package is asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String registrationId) {
		// commit writes synchronously, so a read right after sees the new value.
		getPreferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	public static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	public static long getBackoff(Context context) {
		return getPreferences(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
	}

	public static void setBackoff(Context context, long backoff) {
		getPreferences(context).edit().putLong(KEY_BACKOFF, backoff).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
