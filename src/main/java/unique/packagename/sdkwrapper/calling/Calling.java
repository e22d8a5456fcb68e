/*
 * Routes calls: callFree passes the SIP URI and call mode to the application's makeCall, while
 * callPaid hands only the URI to makeGsmCall.
 */
package unique.packagename.sdkwrapper.calling;

import android.content.Context;

import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;

public class Calling implements ICallingWrapper {
	@Override
	public void callFree(Context context, SipUri uri, int callMode) {

		VippieApplication.makeCall(context, uri, callMode);
	}

	@Override
	public void callPaid(Context context, SipUri uri) {
		VippieApplication.makeGsmCall(context, uri);
	}

}
