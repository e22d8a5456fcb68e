/*
 * Receives incoming SMS broadcasts and rebuilds the messages from their PDUs. It passes them to
 * the listeners in its list when the first message's sender ends with the suffix. Messages from
 * other senders are logged and dropped.
 */
package unique.packagename.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver 
{
	public interface SmsListener {
		void onSmsReceived(final SmsMessage[] sms);
	}
	
	private List<SmsListener> listeners = new ArrayList<SmsListener>();
	/**
	 * Compared with the end of the trimmed originating address of the first message only.
	 */
	public static final String senderSuffix = "Vippie";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LogFacade.info("SmsBroadcastReceiver: " + intent);
		
		if("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			
			final Bundle bundle = intent.getExtras();        
			SmsMessage[] messages = null;

			if (bundle != null) {
				// Each PDU entry is a raw byte array; one SMS can arrive as several parts, and all
				// of them are converted here and dispatched together.
				Object[] pdus = (Object[]) bundle.get("pdus");
				messages = new SmsMessage[pdus.length];

				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				
				if (messages.length > 0) {
					String senderNumber = messages[0].getDisplayOriginatingAddress();
					// the body may hold an activation code, so it stays out of the log
					LogFacade.info(String.format("SmsBroadcastReceiver: Message recieved for number %s", senderNumber));
					
					if(senderSuffix == null || senderNumber.trim().endsWith(senderSuffix)) {
						LogFacade.info(String.format("SmsBroadcastReceiver: Handling sms as activation code sms..."));
						dispatch(context, messages);
					} else {
						LogFacade.info(String.format("SmsBroadcastReceiver: Ignoring sms"));
					}
				}
				
			}
		}
	}
	
	/**
	 * Calls the listeners in list order, on the thread that runs onReceive, each with the whole
	 * message array.
	 */
	protected void dispatch(final Context context, final SmsMessage[] messages) { 
		for(SmsListener listener : listeners)
			listener.onSmsReceived(messages);
	}
	
}
