/*
 * Exposes the PJSIP engine to Java as a static facade: native methods carry requests out for
 * accounts, calls, conferencing, DTMF, instant messages, presence, lists and network settings,
 * while the private static callbacks at the end carry events back in. Every callback except
 * presenceNoteCallback forwards to the single PJSIPListener held in sListener and drops the event
 * when none is set. presenceNoteCallback instead answers the native caller straight from the
 * application settings. No instances are created, so the static listener field is the only shared
 * state.
 */
package com.jalvatra.pjsipwrapper;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.ProfileManager;

/**
 * This class performs actual communication with PJSIP engine and
 * provides interface for all PJSIP processing
 */
public class PJSIPWrapper
{
    /**
     * Implementations run on whatever thread invokes the callback, since the callbacks below call
     * them directly with no hand-off.
     */
    public interface PJSIPListener
	{
		void onRegistrationState( int accountId, int regstate, String regStateText );
		
		void onIncomingCall( int callId, String from, boolean videoOffered );
		
		void onCallState( int callId, int callstate, int status, String statusText );
		
		void onAudioMediaState(int callId, int audioMediaState);
		
		void onVideoMediaState(int callId, int videoMediaState);
		
		void onRemoteVideoOffer(int callId);

		void onMessageReceived(String from, String contentType, String message, String callId);

		void onMessageSendStatus(String to, String messageId, int status);
		
		void onMwi(int accountId, String body);

		void onPresence(String from, int status, String note);

		void onPresenceSubscriptionRequest(String from);

		void onRlmiNotify(String id, String content);
		
		void onInfo(String content);
	}
	
	/**
	 * Volatile so that a listener set on one thread is seen by callback threads. Each callback
	 * reads it once into a local, so a concurrent setListener(null) between the null check and the
	 * call cannot cause a NullPointerException.
	 */
	private static volatile PJSIPListener sListener;
	
	/**
	 * Private and empty, so the class is used only through its static members.
	 */
	private PJSIPWrapper()
	{
	}

	/**
	 * Replaces any earlier listener, since only one is held; passing null stops all forwarding,
	 * while presenceNoteCallback keeps working.
	 */
	public static void setListener( PJSIPListener listener )
	{
		sListener = listener;
	}
	
	/* PJSIP functionality wrapping code*/
	//Public API
	public static native int create();

	/**
	 * These declarations have no Java body; calling one before the native library is linked into
	 * the process throws UnsatisfiedLinkError.
	 */
	public static native int init(Object service,
                                  int log_level,
                                  String user_agent,
                                  boolean udp,
                                  boolean tcp,
                                  boolean tls);

	public static native int main();

	public static native int release();

	public static native int registerAccount(String id,
                                             String registrar_uri,
                                             String proxy,
                                             String username,
                                             String password,
                                             String realm,
                                             boolean ipv6,
                                             boolean rlmi,
                                             boolean iswatcher,
                                             String outbound_proxy);

	public static native int removeAccount(int aid);
	
	public static native String b();
	
	public static native String a();

	/**
	 * Base address of the provider's web API, no trailing slash; callers append "/xxx.ashx".
	 */
	public static String getServerUrl() {
		return a();
	}

	/**
	 * "user:password" sent as HTTP Basic credentials to the provider's API.
	 */
	public static String getAuthCredentials() {
		return b();
	}
	
	public static native int[] getAccounts();

	//Call generic
	public static native int makeCall(int aid, String to, boolean withVideo, boolean withTransferCallBack);

	public static native int makeCallToParking(int aid, String to, boolean withVideo, String userName);
	
	public static native int hangupCall(int cid);
	
	public static native int answerCall(int cid, int code, boolean lockIfBusy);

	public static native int transferCall(int cid, String dstUri);
	
	public static native int transferCalls(int cid1, int cid2);
	
	public static native String getCallInfo(int cid);

	public static native int setCallVideo(int cid, boolean video);
	
	public static native int setCallHold(int cid, boolean isHolded);
	
	public static native int[] getCalls();
	
	public static native int getCurrentCall();
	
	public static native void addToConference(int cid);

	public static native void removeFromConference(int cid);

	public static native String getCallLocalSDP(int cid);

	public static native String getCallRemoteSDP(int cid);
	
	//DTMF
	public static native int dialDTMF(int cid, String digits, int method);

	//Instant messaging
	public static native int sendInfo(int aid, String body,
									   String from,
									   String to,
									   String content_type,
									   String subtype);

	public static native int sendSMS(int aid, String body,
									 String from,
									 String to,
									 String mime_type,
									 String subtype,
									 String callId);
	
	//Presence
	public static native int setPresencePublish(boolean enabled);

	public static native int subscribeForPresence(String remoteContact, boolean removeSubscription);

	public static native int publishMyPresence(int aid, int status, String note);

	public static native int sendPresenceSubscribeRequestResponse(int aid, String to, boolean approved);

	//Rlmi 
	public static native int rlmiSubscribeToList(int aid, String remoteContact);

	public static native int rlmiUnsubscribeFromList(int aid, String remoteContact);

    //config setters
	public static native void setStunServer(String address);

    public static native void setIceEnabled(boolean enabled);

    /**
     * The port is taken as a String, unlike setTunnelPort, which takes an int; any conversion
     * happens on the native side.
     */
    public static native void setTurnServer(boolean enabled,
                                            String address,
                                            String port,
                                            String username,
                                            String password);
	
	public static native void setUserAgent(String version);
	
	public static native void setCodecPriority(String codec, int freq, int prio);
	
	public static native void setOutboundProxy(String proxy);

	public static native void setTransportSecurity(int secure, int verify_peer, String priv_key4tls);

	public static native void setTunnelIP(String serverIP);
	
	public static native void setTunnelPort(int serverPort);
	
	public static native void setTunnelAddresses(String forRASDP, int forRAPort, String forMediaIceCandidatesSDP, int forMediaAdditional, String forMediaDefaultSDP, int forMediaMain);
	
	
		
	/* ---------- callbacks ----------*/
	private static void regstateCallback( int accountId, int regstate, String regStateText )
	{
		// Every forwarding callback uses this pattern: copy, null check, call. Events that arrive
		// with no listener are discarded, not queued.
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onRegistrationState(accountId, regstate, regStateText);
		}
	}
	
	@SuppressWarnings("unused")
	private static void callstateCallback( int callId, int callstate, int status, String statusText )
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onCallState(callId, callstate, status, statusText);
		}
	}

	@SuppressWarnings("unused")
	private static void callIncomingCallback( int callId, String from, boolean video )
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onIncomingCall(callId, from, video);
		}
	}
	
	/**
	 * The native subj argument reaches the listener as its contentType parameter, and id as
	 * callId.
	 */
	@SuppressWarnings("unused")
	private static void messageReceivedCallback( String from, String subj, String body, String id)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onMessageReceived(from, subj, body, id);
		}
	}

	/**
	 * Variant for byte payloads: the body is decoded as UTF-8 and then forwarded like
	 * messageReceivedCallback.
	 */
	@SuppressWarnings("unused")
	private static void messageBytesReceivedCallback( String from, String subj, byte[] body, String id)
	{
		String newBody = "";
		// A null body makes the String constructor throw, and the catch turns that into a silent
		// return, so the listener never sees that message. Malformed bytes do not throw here; they
		// are replaced during decoding.
		try {
			newBody = new String(body, "UTF-8");
		} catch (Exception e) {
			return;
		}

		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onMessageReceived(from, subj, newBody, id);
		}
	}
	
	/**
	 * Only to, id and status reach the listener; the imdn and callId arguments are dropped.
	 */
	@SuppressWarnings("unused")
	private static void messageSendStatusReceivedCallback( String to, String id, int status, String imdn, String callId)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onMessageSendStatus(to, id, status);
		}
	}

	@SuppressWarnings("unused")
	private static void audioMediaStateCallback( int callId, int audioMediaState)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onAudioMediaState(callId, audioMediaState);
		}
	}

	@SuppressWarnings("unused")
	private static void videoMediaStateCallback( int callId, int videoMediaState)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onVideoMediaState(callId, videoMediaState);
		}
	}
	
	@SuppressWarnings("unused")
	private static void callRemoteVideoOfferCallback( int callId )
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onRemoteVideoOffer(callId);
		}
	}
	
	/**
	 * The from argument is dropped, and subj is handed to onMwi as its body.
	 */
	@SuppressWarnings("unused")
	private static void mwiCallback( int accId, String from, String subj)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onMwi(accId, subj);
		}
	}

	/**
	 * The status stays a raw int; no mapping to named states happens on the Java side.
	 */
	@SuppressWarnings("unused")
	private static void presenceCallback( String from, int status, String note)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
		    listener.onPresence(from, status, note);
		}
	}
	
	@SuppressWarnings("unused")
	private static String presenceNoteCallback()
	{
		// Returns the presence note to the native caller. It runs whether or not a listener is
		// set, and it reads the current avatar last-change mark and presence status on every call.
		Settings settings = VippieApplication.getSettings();
		String note = ProfileManager.formatMessage(settings.getAvatarLastChange(), settings.getPresenceStatus());
		LogFacade.debug("PJSIPWrapper.presenceNoteCallback(): note: " + note);
		return note;
	}

	@SuppressWarnings("unused")
	private static void presenceSubscriptionRequestCallback( String remoteContact)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onPresenceSubscriptionRequest(remoteContact);
		}
	}

	/**
	 * The id and body pass to onRlmiNotify exactly as received, with no parsing on the Java side.
	 */
	@SuppressWarnings("unused")
	private static void rlmiNotifyCallback( String id, String body)
	{
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onRlmiNotify(id, body);
		}
	}

	/**
	 * The raw body is logged before the listener check, so it is logged even when no listener is
	 * set.
	 */
	@SuppressWarnings("unused")
	private static void infoCallback( String info)
	{
		LogFacade.debug("INfo body: callback! " + info);
		PJSIPListener listener = sListener;
		if( listener != null )
		{
			listener.onInfo(info);
		}
	}
}
