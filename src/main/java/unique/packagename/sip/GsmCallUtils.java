/*
 * Tells whether a call goes to a GSM number, marked by a SIP user part that starts with "int". A
 * null call gives false.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipCall;
import com.jalvatra.util.Uri;

public class GsmCallUtils {

	
	public static boolean isGsmCall(SipCall call){
		if(call != null){
			return ((Uri) call.getSipUri()).getUser().startsWith("int");
		}
		return false;
	}
	
	
	
}
