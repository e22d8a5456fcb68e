package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

/**
 * Told of SIP INFO notices (typing state XML) from a peer.
 */
public interface SipMessageListener {
	void onTypingNotification(SipUri sender, String body);
}
