/*
 * Two call entry points, one that takes a call mode and one that does not.
 */
package unique.packagename.sdkwrapper.calling;

import android.content.Context;

import com.jalvatra.sip.SipUri;

public interface ICallingWrapper {

	public abstract void callFree(Context context, SipUri uri, int callMode);

	public void callPaid(Context context, SipUri uri);

}
