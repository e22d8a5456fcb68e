package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.messages.MessagesActivity;
import unique.packagename.sip.SipContactsSynchronizationManager;

/**
 * Takes over calls and messages that other apps start through the phone's own intents (a "tel:"
 * call, an "sms:"/"smsto:" send): the call goes out over the app, the message opens in the app.
 */
public class NativeCallInterceptor {

	private static final String EXTRA_INTERCEPTED = "native_call_intercepted";

	private final Activity activity;

	public NativeCallInterceptor(Activity activity) {
		this.activity = activity;
	}

	/** True for the actions that send something to someone (share or message). */
	public static boolean isSendAction(String action) {
		return Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action);
	}

	private static boolean isCallAction(String action) {
		return Intent.ACTION_CALL.equals(action) || Intent.ACTION_DIAL.equals(action)
				|| Intent.ACTION_VIEW.equals(action);
	}

	/** Passes a native call or message intent's action and data on to the screen that handles it. */
	public static void forwardIntent(Intent from, Intent to) {
		if (from == null || from.getData() == null) {
			return;
		}
		String action = from.getAction();
		if (isCallAction(action) || Intent.ACTION_SENDTO.equals(action)) {
			to.setAction(action);
			to.setData(from.getData());
		}
	}

	/** Handles the intent once: calls a "tel:" number, opens messages for an "sms:"/"smsto:" one. */
	public void interceptIntent(Intent intent) {
		Uri data = intent.getData();
		if (data == null || intent.getBooleanExtra(EXTRA_INTERCEPTED, false)) {
			return;
		}
		String scheme = data.getScheme();
		String number = data.getSchemeSpecificPart();
		if (number == null || number.length() == 0) {
			return;
		}
		if (isCallAction(intent.getAction()) && "tel".equals(scheme)) {
			intent.putExtra(EXTRA_INTERCEPTED, true);
			LogFacade.debug("NativeCallInterceptor: call to " + number);
			String prepared = SipContactsSynchronizationManager.prepareNumber(number);
			VippieApplication.makeGsmCall(activity, SipUri.create("int" + prepared, "", number, ""));
		} else if (Intent.ACTION_SENDTO.equals(intent.getAction())
				&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
			intent.putExtra(EXTRA_INTERCEPTED, true);
			LogFacade.debug("NativeCallInterceptor: message to " + number);
			Intent messages = new Intent(activity, MessagesActivity.class);
			messages.setAction(Intent.ACTION_SENDTO);
			messages.setData(data);
			activity.startActivity(messages);
		}
	}
}
