package unique.packagename.activation;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.jalvatra.util.LogFacade;

import unique.packagename.sms.SmsReceiver;

/**
 * Looks for the activation code in the SMS inbox: the newest message from the activation sender
 * that holds one.
 */
public class SmsActivationCodeReader {

	private final Activity activity;

	public SmsActivationCodeReader(Activity activity) {
		this.activity = activity;
	}

	/** The code, or null when there is none (or the inbox can't be read). */
	public String readCodeFromInbox() {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "address", "body" }, null, null, "date DESC");
			while (cursor != null && cursor.moveToNext()) {
				String address = cursor.getString(0);
				if (address != null && address.trim().endsWith(SmsReceiver.senderSuffix)) {
					String code = SmsActivationReceiver.extractCode(cursor.getString(1));
					if (code != null) {
						return code;
					}
				}
			}
		} catch (Exception e) {
			LogFacade.warning("SmsActivationCodeReader: inbox not readable", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
