package unique.packagename.activation;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.jalvatra.util.LogFacade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.sms.SmsReceiver;

/**
 * Takes the activation code out of an SMS from the activation sender and passes it on as an
 * activationAction broadcast with the code in activationCodeExtra.
 */
public class SmsActivationReceiver extends SmsReceiver {

	public static final String activationAction = "unique.packagename.ACTION_ACTIVATION_CODE";
	public static final String activationCodeExtra = "activation_code";

	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)");

	@Override
	protected void dispatch(Context context, SmsMessage[] messages) {
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getDisplayMessageBody());
		}
		String code = extractCode(body.toString());
		if (code != null) {
			LogFacade.info("SmsActivationReceiver: activation code received");
			context.sendBroadcast(new Intent(activationAction).putExtra(activationCodeExtra, code));
		}
	}

	/** The first group of exactly four digits in the text, or null. */
	static String extractCode(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = CODE_PATTERN.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
