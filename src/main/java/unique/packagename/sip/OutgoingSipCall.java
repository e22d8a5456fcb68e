/*
 * An outgoing call whose makeCall matches the base SipCall.makeCall except that it passes true
 * instead of false as the service's third argument. It also reports itself as not supported.
 */
package unique.packagename.sip;

import com.jalvatra.sip.SipCall.SipCallException;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

public class OutgoingSipCall extends SipCall {

	protected OutgoingSipCall(SipUri remoteUri, int type, boolean aIsVideoCall) {
		super(remoteUri, type, aIsVideoCall);
	}

	@Override
	public int makeCall() throws SipCallException {
		int id = -1;
		try {
			LogFacade.debug("SipCall making " + toString());

			id = getSipService().makeCall(getSipUri().getUriStringWithScheme(), this.isVideoCall(), true);
			setCallId(id);
			LogFacade.info("SipCall - makeCall - assigned call id: " + id);
		} catch (Exception e) {
			throw new SipCallException(e);
		}

		// The id from the service is stored by setCallId before this check, so a rejected negative
		// id still stays on the call.
		if (id < 0) {
			throw new SipCallException("PJSipCall: id < 0");
		}
		return id;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

}
