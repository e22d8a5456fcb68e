/*
 * Wraps a native SIP stack behind static methods, and turns its callbacks into broadcasts that
 * only this app's package receives. The call order is setContext, then initialize, then register,
 * then calls, messages and presence, and finally release. initialize applies proxy, STUN, ICE,
 * TURN, user-agent and transport-security settings, then starts the native stack. register caches
 * the identity fields that getLocalUri reads, and it stores the account id that later calls pass
 * to the wrapper. Most methods are synchronized on the class and return early while the
 * initialized flag is false.
 */
package unique.packagename.service.call;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceIdentifier;
import unique.packagename.settings.SettingsContract;
import unique.packagename.util.DeviceInfo;

/**
 * This class wraps PJSIP native library functionality. It passes calls to
 * native methods. Also it responsible to broadcast notifications about changes
 * in SIP library state.
 *
 */
public class PJSIPManager {
    /**
     * Id of the one tracked account, or -1 when there is none. register sets it, and removeAccount
     * resets it to -1 when it removes that id. makeCall and getRegState read it, and the presence
     * and message calls pass it to the wrapper.
     */
    private static int accountId = -1;

    /**
     * Identity fields cached by registerAccount, with an empty display name or password stored as
     * null. getLocalUri reads them, so sendInfo and sendMessage only build a correct sender URI
     * after a register.
     */
    private static String domain;
    private static String username;
    private static String displayName;
    private static String password;
    private static int port;
    /**
     * Set in initialize and read only by addTransportParam. Before the first initialize it is 0,
     * so no transport parameter is appended.
     */
    private static int transportMode;
    /**
     * Holds the last code from onRegistrationState. registerAccount sets it to -1 before each
     * native registration.
     */
    private static int regState;

    /**
     * Becomes true only after both native init and main return 0, and release clears it.
     */
    private static boolean initialized = false;

    /**
     * Used by broadcast, getUserAgent and the certificate path. It is set only through setContext;
     * initialize's own context parameter goes only to the native init.
     */
    protected static Context context;

    public static void setContext(Context context) {
        PJSIPManager.context = context;
    }

    /**
     * Each native callback becomes one broadcast, with a fixed action string and extra keys that
     * receivers must match. onRegistrationState is the only callback that also updates state in
     * this class.
     */
    private final static class PJSIPListener implements PJSIPWrapper.PJSIPListener {
        @Override
        public void onRegistrationState(int account_id, int code, String reason) {
            // Stored before broadcasting, so a receiver that calls getRegState sees the new code.
            regState = code;

            Intent intent = new Intent("unique.packagename.REGSTATE_CHANGED");
            intent.putExtra("EXTRA_REGSTATE", code);
            intent.putExtra("EXTRA_REGSTATE_INFO", reason);
            broadcast(intent);
        }

        @Override
        public void onIncomingCall(int call_id, String from, boolean hasVideo) {
            Intent intent = new Intent("unique.packagename.INCOMING_CALL");
            intent.putExtra("EXTRA_CALL_ID", call_id);
            intent.putExtra("EXTRA_URI", from);
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", hasVideo);
            broadcast(intent);
        }

        @Override
        public void onCallState(int call_id, int code, int sipHttpCode, String reason) {
            Intent intent = new Intent("unique.packagename.CALLSTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", call_id);
            intent.putExtra("EXTRA_CALLSTATE", code);
            intent.putExtra("EXTRA_STATUS", sipHttpCode);
            intent.putExtra("EXTRA_STATUS_INFO", reason);
            broadcast(intent);
        }

        @Override
        public void onMessageReceived(String from, String contentType, String body, String messageId) {
            Intent intent = new Intent("unique.packagename.MESSAGE_RECEIVED");
            intent.putExtra("EXTRA_MESSAGE_FROM", from);
            intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
            intent.putExtra("EXTRA_MESSAGE_BODY", body);
            intent.putExtra("EXTRA_MESSAGE_ID", messageId);
            broadcast(intent);
        }

        @Override
        public void onMessageSendStatus(String to, String confirmationId, int sipHttpCode) {
            Intent intent = new Intent("unique.packagename.MESSAGE_SEND_STATUS");
            intent.putExtra("EXTRA_MESSAGE_TO", to);
            intent.putExtra("EXTRA_MESSAGE_CONFIRMATION_ID", confirmationId);
            intent.putExtra("EXTRA_STATUS", sipHttpCode);
            broadcast(intent);
        }

        @Override
        public void onAudioMediaState(int call_id, int audioMediaMuted) {
            Intent intent = new Intent("unique.packagename.MEDIASTATE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", call_id);
            intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", audioMediaMuted);
            broadcast(intent);
        }

        @Override
        public void onVideoMediaState(int call_id, int isActive) {
            Intent intent = new Intent("unique.packagename.VIDEOMODE_CHANGED");
            intent.putExtra("EXTRA_CALL_ID", call_id);
            // The same extra key carries a boolean in onIncomingCall but an int here, so receivers
            // must read it with the type that matches the action.
            intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isActive);
            broadcast(intent);
        }

        @Override
        public void onRemoteVideoOffer(int call_id) {
            Intent intent = new Intent("unique.packagename.INTENT_REMOTE_VIDEO_OFFER");
            intent.putExtra("EXTRA_CALL_ID", call_id);
            broadcast(intent);
        }

        @Override
        public void onMwi(int code, String reason) {
            // Only the reason text is forwarded; the code argument is not put into the intent.
            Intent intent = new Intent("unique.packagename.MWI");
            intent.putExtra("EXTRA_MESSAGE_BODY", reason);
            broadcast(intent);

        }

        @Override
        public void onPresence(String from, int code, String reason) {
            Intent intent = new Intent("unique.packagename.SIP_PRESENCE");
            intent.putExtra("EXTRA_URI", from);
            intent.putExtra("EXTRA_STATUS", code);
            intent.putExtra("EXTRA_STATUS_INFO", reason);
            broadcast(intent);
        }

		@Override
		public void onPresenceSubscriptionRequest(String from) {
            Intent intent = new Intent("unique.packagename.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
            intent.putExtra("EXTRA_URI", from);
            broadcast(intent);
		}

		@Override
		public void onRlmiNotify(String contentType, String content) {
            Intent intent = new Intent("unique.packagename.SIP_PRESENCE_NOTIFY");
            intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
            intent.putExtra("EXTRA_CONTENT", content);
            broadcast(intent);
		}

		@Override
		public void onInfo(String body) {
			LogFacade.debug("PJSIPManager info body: hit!");
			 Intent intent = new Intent("unique.packagename.SIP_INFO_MSG");
	         intent.putExtra("EXTRA_SIP_INFO_BODY", body);
	         broadcast(intent);
		}

    };

    /**
     * Returns the wrapper's result unchanged and touches no state in this class.
     */
    public static int createWrapper() {
        return PJSIPWrapper.create();
    }

    /**
     * Initialize underlying PJSIP library by parameters from preferences
     *
     * @param context application context
     * @throws ServiceException
     */
    public static synchronized void initialize(Context context) throws ServiceException {
        // Transport mode, IPv6 and push settings are read here before applyOutboundProxy reloads
        // the settings.
        SettingsContract settings = VippieApplication.getSettings();

        int transport = settings.getTransportMode();

        LogFacade.verbose("SipService: Transport mode: " + Settings.TransportNames.getName(transport));
        transportMode = transport;

        boolean ipv6 = settings.isIpv6();
        boolean dnd = settings.getPushNotificationsEnabled();

        if (dnd) {
            VippieApplication.enableDnd();
        } else {
            VippieApplication.disableDnd();
        }

        String srvRecordsDomain = null;


        LogFacade.debug("PJSIPManager.init: transport=" + Settings.TransportNames.getName(transport) + " ,srvRecordsDomain=" + srvRecordsDomain);

        // The listener is installed before the native init runs.
        PJSIPWrapper.setListener(new PJSIPListener());

        // Pushes proxy, STUN, ICE, TURN, user-agent and security values to the wrapper before init
        // and main run.
        applySettings(settings);

        int status = PJSIPWrapper.init(context, transport, srvRecordsDomain, ipv6, dnd, true);
        // On any nonzero status the initialized flag stays false, so a later initialize can run
        // the whole sequence again.
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.init: " + status);
        }
        status = PJSIPWrapper.main();
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.main(): " + status);
        }

        initialized = true;
    }

    /**
     * Network settings go first, then the user agent, then transport security.
     */
    private static void applySettings(SettingsContract settings) {

        applyNetworkSettings(settings);
        applyUserAgent();
        applyTransportSecurity(settings);
    }

	private static void applyNetworkSettings(SettingsContract settings) {

		applyOutboundProxy(settings);
		applyStunServer(settings);
		applyIceSettings(settings);
		applyTurnServer(settings);
	}

	private static void applyOutboundProxy(SettingsContract settings) {

		// This runs first in applyNetworkSettings, so the STUN, ICE and TURN values read after it
		// come from the reloaded settings.
		settings.reload();

        String proxyHost = null;

        if (isNullOrEmpty(proxyHost)) {
        	proxyHost = null;
        } else if (!proxyHost.startsWith("sip:")) {
        	proxyHost = addTransportParam("sip:" + proxyHost);
        }

        LogFacade.debug("PJSipManager.setOutboundProxy=" + proxyHost);
        PJSIPWrapper.setOutboundProxy(proxyHost);
	}

	/**
	 * Picks the STUN server by mode: 2 keeps the default server, 1 takes the custom server, and
	 * any other mode sends null. An empty result also becomes null; for example, mode 1 with an
	 * empty custom server sends null, not "".
	 */
	private static void applyStunServer(SettingsContract settings) {
		String stunServer = settings.getDefaultStunServer();

        int networkMode = settings.getStunMode();
        switch (networkMode)
        {
        case 2:
        	break;
        case 1:
        	stunServer = settings.getCustomStunServer();
        	break;
        default:
        	stunServer = null;
        }

        if (isNullOrEmpty(stunServer)) {
        	stunServer = null;
        }

        LogFacade.debug("PJSipManager.setStunServer=" + stunServer);
        PJSIPWrapper.setStunServer(stunServer);
	}

	private static void applyIceSettings(SettingsContract settings) {
		boolean enabled = settings.isIceEnabled();

        LogFacade.debug("PJSipManager.setIceEnabled=" + enabled);
        PJSIPWrapper.setIceEnabled(enabled);
	}

	/**
	 * The wrapper is called only when TURN is enabled, so setTurnServer is never given
	 * enabled=false from here.
	 */
	private static void applyTurnServer(SettingsContract settings) {
		boolean enabled = settings.isTurnEnabled();
        if (enabled) {
        	String turnServer = settings.getTurnServer();
        	String turnRealm = settings.getTurnRealm();
        	String turnUsername = settings.getTurnUsername();
        	String turnPassword = settings.getTurnPassword();

        	// The password is logged as *** when set, and as null when absent.
        	LogFacade.debug(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
        			enabled,
        			turnServer,
        			turnRealm,
        			turnUsername,
        			turnPassword != null ? "***" : null));

        	PJSIPWrapper.setTurnServer(
        			enabled,
        			turnServer,
        			turnRealm,
        			turnUsername,
        			turnPassword);
        }
	}

	/**
	 * Sends the SRTP mode from settings, a fixed secure-signalling mode of 1, and a certificate
	 * path that stays empty unless the mode is 3.
	 */
	private static void applyTransportSecurity(SettingsContract settings) {
		int substreamMode = settings.getSrtpMode();
		int transportStreamMode = 1;
		LogFacade.debug(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",Settings.SrtpModes.getName(substreamMode), transportStreamMode));

		String certFilename = "";
		// mode 3 needs a certificate file
		if (substreamMode == 3) {
			// Uses the static context from setContext, not the context passed to initialize.
			certFilename  = settings.getCacheFile(context).getAbsolutePath();
		}

		PJSIPWrapper.setTransportSecurity(substreamMode, transportStreamMode, certFilename);
	}

	private static void applyUserAgent() {
		PJSIPWrapper.setUserAgent(getUserAgent());
	}

    /**
     * Builds "appname/version (Android release)model", with no space before the model. For
     * example, app "Phone", version "2.1", release "13" and model "X1" give "Phone/2.1 (Android
     * 13)X1". It reads the static context, so setContext must come first.
     */
    public static String getUserAgent() {

    	String userAgent = "";
        if (!userAgent.equals("")) {

        } else {
        	userAgent = context.getString(R.string.app_name) + "/" + DeviceInfo.getAppVersionName() +
                " (Android " + Build.VERSION.RELEASE + ")" + Build.MODEL;
        }

        LogFacade.debug("PJSIPManager.init: userAgent=" + userAgent);

        return userAgent;
    }

    public static synchronized void release() throws ServiceException {
        // A second release, or one after a failed initialize, only logs a message.
        if (!initialized) {
            LogFacade.verbose("PJSIPManager release ignored - already released");
            return;
        }
        // The flag is cleared before the native teardown, so other synchronized calls are already
        // rejected while teardown runs.
        initialized = false;

        // Accounts are removed before the native release, and the listener is detached whether or
        // not the release succeeds; the error is thrown only after that.
        removeAllAccounts();

        int status = PJSIPWrapper.release();
        PJSIPWrapper.setListener(null);

        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.release(): " + status);
        }
    }

    /**
     * Replaces the tracked account with a new registration, so at most one account id is tracked
     * at a time. It does nothing when not initialized and throws when the wrapper returns a
     * negative id.
     */
    public static synchronized void register(String username, String realm, String proxy, int port, String password, String displayName, boolean userMediaOn, boolean useLwrs) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring register");
            return;
        }
        removeAccount(accountId);

        int networkMode = VippieApplication.getSettings().getStunMode();
        VippieApplication.prepareRegistration();
        // With STUN mode 1 the caller's port is replaced by 0, so getLocalUri later leaves the
        // port out of the host.
        switch (networkMode) {
        case 1: {
            port = 0; // use a dynamic local port
        }
        break;
        default:
        // do nothing
        }

        accountId = registerAccount(username, realm, proxy, port, password, displayName, userMediaOn, useLwrs);

        LogFacade.debug("PJSIPManager: register: id=" + accountId);
        // On failure, accountId holds the negative id, so makeCall then throws "Account not
        // registered".
        if (accountId < 0) {
            throw new ServiceException("PJSIPWrapper.register(): accountId=" + accountId);
        }
    }

    public static synchronized void unregister() {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring unregister");
            return;
        }
        removeAccount(accountId);
    }

    /**
     * Returns -1 without throwing when not initialized, but throws when no account is registered
     * or the wrapper returns a negative call id.
     */
    public static synchronized int makeCall(String number, boolean userMediaOn, boolean isRecurringCall) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring call");
            return -1;
        }
        if (accountId < 0) {
            throw new ServiceException("PJSIPWrapper.makeCall: Account not registered");
        }
        LogFacade.debug(String.format("PJSIPManager make call - number: %s", number));

        // The number gets only the transport suffix. For example, over TCP "sip:200@pbx" becomes
        // "sip:200@pbx;lr;transport=tcp".
        String uri = toUri(number);
        LogFacade.debug(String.format("PJSIPManager make call - uri: %s", uri));
        int callId = PJSIPWrapper.makeCall(accountId, uri, userMediaOn, isRecurringCall);
        if (callId < 0) {
            throw new ServiceException("PJSIPWrapper.makeCall: callId=" + callId);
        }

        return callId;
    }

	/**
	 * Uses the same checks and URI handling as makeCall, and also passes the parking number to the
	 * wrapper unchanged.
	 */
	public static synchronized int makeCallToParking(String number, boolean userMediaOn, String parkingNumber) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring call");
            return -1;
        }
        if (accountId < 0) {
            throw new ServiceException("PJSIPWrapper.makeCall: Account not registered");
        }
        LogFacade.debug(String.format("PJSIPManager make call - number: %s", number));

        String uri = toUri(number);
        LogFacade.debug(String.format("PJSIPManager make call - uri: %s", uri));
        int callId = PJSIPWrapper.makeCallToParking(accountId, uri, userMediaOn, parkingNumber);
        if (callId < 0) {
            throw new ServiceException("PJSIPWrapper.makeCall: callId=" + callId);
        }

        return callId;
	}

    /**
     * Negative ids are logged and skipped; a nonzero native status throws.
     */
    public static synchronized void hangupCall(int id) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring release call");
            return;
        }
        if (id >= 0) {

            int status = PJSIPWrapper.hangupCall(id);
            if (status != 0) {
                throw new ServiceException("PJSIPWrapper.makeCall: status=" + status);
            }
        } else {
            LogFacade.warning("PJSIPManager releasing call with id < 0 ignored");
        }
    }
    /**
     * Answers with SIP 200 through answerCallWithStatus; negative ids are logged and skipped.
     */
    public static synchronized void acceptCall(int id, boolean isVideoCall) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring accept call");
            return;
        }
        if (id >= 0) {
            answerCallWithStatus(id, 200, isVideoCall); // SIP 200 OK
        } else {
            LogFacade.warning("PJSIPManager answering call with id < 0 ignored");
        }
    }

    public static synchronized void rejectCall(int id) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring reject call");
            return;
        }
        if (id >= 0) {
            answerCallWithStatus(id, 486, false); // SIP 486 Busy Here
        } else {
            LogFacade.warning("PJSIPManager rejecting call with id < 0 ignored");
        }
    }

    /**
     * The shared path for accept and reject; any nonzero status from the wrapper throws.
     */
    private static synchronized void answerCallWithStatus(int id, int code, boolean isVideoCall) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring answer call");
            return;
        }
        int status = PJSIPWrapper.answerCall(id, code, isVideoCall);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.answerCall: status=" + status);
        }
    }

    /**
     * Passes the digits and the method value to the wrapper unchanged and throws on a nonzero
     * status.
     */
    public static synchronized void dialDtmf(int id, String digits, int method) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring dial DTMF");
            return;
        }
        int status = PJSIPWrapper.dialDTMF(id, digits, method);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.dialDTMF: status=" + status);
        }
    }

    /**
     * Unlike most methods here, this one and setCallVideo are not synchronized.
     */
    public static void setCallHold(int id, boolean onHold) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring call hold");
            return;
        }
        int status = PJSIPWrapper.setCallHold(id, onHold);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.setCallHold: status=" + status);
        }
    }

    public static void setCallVideo(int id, boolean activate) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring call set video");
            return;
        }
        int status = PJSIPWrapper.setCallVideo(id, activate);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.setCallVideo: status=" + status);
        }
    }

    /**
     * The wrapper's result is not checked, so this and removeFromConference never report failure.
     */
    public static synchronized void addToConference(int id) {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring add to conference");
            return;
        }

        PJSIPWrapper.addToConference(id);
    }

    public static synchronized void removeFromConference(int id) {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring remove from conference");
            return;
        }

        PJSIPWrapper.removeFromConference(id);
    }

    public static void transferCall(int id, String destination) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring transfer call");
            return;
        }
        // The destination gets only the transport suffix, like numbers in makeCall.
        String uri = toUri(destination);
        int status = PJSIPWrapper.transferCall(id, uri);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.transferCall: status=" + status);
        }
    }

    /**
     * Passes both call ids to the wrapper and throws on a nonzero status.
     */
    public static synchronized void transferCalls(int srcId, int dstId) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring transfers calls");
            return;
        }
        int status = PJSIPWrapper.transferCalls(srcId, dstId);
        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.transferCalls: status=" + status);
        }
    }

    public static void sendInfo(String message, String number, String contentType, String confirmationId) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - send info");
            return;
        }
        // The sender URI is built from the fields cached by the last registerAccount.
        String from = getLocalUri();

        String payload = message;
        // For example, the body "a" is sent as "a ", while the log still reports the original
        // length of 1.
        if (message.length() == 1) {
            payload += " "; // single-character bodies are padded with a space
        }
        String to = toUri(number);

        LogFacade.debug(String.format(
                "PJSIPManager - send info - uri: %s from: %s number: %s callId: %smessage: %d char(s)",
                to, from, number, confirmationId, (message != null ? message.length() : -1)));

        // Sends with the current accountId as it stands.
        int status = PJSIPWrapper.sendInfo(accountId, payload, to, from, contentType, confirmationId);
        LogFacade.debug(String.format("PJSIPWrapper send info - status: %d uri: %s", (status), to));

        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.sendInfo: status=" + status);
        }
    }

    /**
     * Does the same as sendInfo through the wrapper's SMS call, also passing mwiBody and the
     * confirmation id unchanged.
     */
    public static void sendMessage(String message, String number, String contentType, String mwiBody, String confirmationId) throws ServiceException {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - send message");
            return;
        }
        String from = getLocalUri();

        String payload = message;
        if (message.length() == 1) {
            payload += " "; // single-character bodies are padded with a space
        }
        String to = toUri(number);

        LogFacade.debug(String.format(
                "PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s",
                to, from, number, (message != null ? message.length() : -1), confirmationId));

        int status = PJSIPWrapper.sendSMS(accountId, payload, to, from, contentType, mwiBody, confirmationId);
        LogFacade.debug(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", (status), to));

        if (status != 0) {
            throw new ServiceException("PJSIPWrapper.sendMessage: status=" + status);
        }
    }

    /**
     * Ignored before initialize; the wrapper's result is not returned.
     */
    public static synchronized void setCodecPriority(String codec, int sipRate, int priority) {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring set codec priority");
            return;
        }
        PJSIPWrapper.setCodecPriority(codec, sipRate, priority);
    }

    /**
     * These tunnel setters skip the initialized check, so they reach the wrapper at any time,
     * including before initialize.
     */
    public static synchronized void setTunnelPort(int port) {
        PJSIPWrapper.setTunnelPort(port);
    }

    public static synchronized void setTunnelIp(String ip) {
        PJSIPWrapper.setTunnelIP(ip);
    }

    /**
     * Returns -1 when not initialized; otherwise returns the wrapper's result for the current
     * account.
     */
    public static synchronized int publishPresence(int status, String statusText) {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring publishMyPresence");
            return -1;
        }
        return PJSIPWrapper.publishMyPresence(accountId, status, statusText);
    }

    public static synchronized int subscribePresence(String uri, boolean sendDeactivationNotification) {
        if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring subscribeForPresence");
            return -1;
        }
        // Appends the transport suffix before subscribing; rlmiSubscribe does the same to its list
        // URI.
        uri = addTransportParam(uri);
        LogFacade.warning(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", uri, sendDeactivationNotification));
        return PJSIPWrapper.subscribeForPresence(uri, sendDeactivationNotification);
    }

	/**
	 * Unlike subscribePresence, this passes the URI on without a transport suffix.
	 */
	public static synchronized int sendPresenceSubscribeResponse(String uri, boolean accept) {
		if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
            return -1;
        }
        return PJSIPWrapper.sendPresenceSubscribeRequestResponse(accountId, uri, accept);
	}

    /**
     * Caches the identity, builds the sender and registrar URIs, and registers with the wrapper.
     * The username is sent when there is no password. For example, proxy "pbx" over TLS gives the
     * registrar "sip:pbx;lr;transport=tls", and the value after it in the call is that same URI
     * with ";hide" appended.
     */
    private static int registerAccount(String username, String realm, String proxy, int port, String password, String displayName, boolean userMediaOn, boolean forcedUseLrs) {
    	PJSIPManager.domain = proxy;
        PJSIPManager.username = username;
        PJSIPManager.displayName = displayName;
        PJSIPManager.password = password;
        PJSIPManager.port = port;
        if (isNullOrEmpty(PJSIPManager.displayName)) {
            PJSIPManager.displayName = null;
        }
        if (isNullOrEmpty(PJSIPManager.password)) {
            PJSIPManager.password = null;
        }

        String from = getLocalUri();

        String regUri = addTransportParam(String.format("sip:%s", domain));

        String lwrs = ";hide";
        // Until the first registration callback, getRegState returns -1 for the new account.
        regState = -1;

        String instanceUuid = getInstanceId();

        LogFacade.debug(String.format("SIP register: uri=%s reguri=%s instance=%s", from, regUri, instanceUuid));

        return PJSIPWrapper.registerAccount(
                from,
                regUri,
                "*",
                PJSIPManager.password != null ? PJSIPManager.password : PJSIPManager.username,
                realm,
                regUri + lwrs,
                true,
                userMediaOn,
                forcedUseLrs,
                instanceUuid);
    }

	/**
	 * Wraps the formatted device id as "<urn:uuid:ID>".
	 */
	private static String getInstanceId() {
		String deviceId = DeviceIdentifier.getFormattedDeviceId();
		String instanceUuidFormat = "<urn:uuid:%s>";
        String instanceUuid = String.format(instanceUuidFormat, deviceId);
		return instanceUuid;
	}

    /**
     * Negative ids are ignored. accountId is reset only when it matches the removed id, and the
     * native status is logged but never thrown.
     */
    private static void removeAccount(int id) {
        if (id < 0) {
            return;
        }
        if (accountId == id) {
            accountId = -1;
        }

        int status = PJSIPWrapper.removeAccount(id);

        LogFacade.debug("PJSIPManager: removeAccount: id=" + id + " status=" + status);
    }

    private static void removeAllAccounts() {
        // Each id the wrapper lists goes through removeAccount, so the tracked accountId resets
        // when it is among them.
        int[] ids = PJSIPWrapper.getAccounts();
        for (int id : ids)
            removeAccount(id);
    }

    /**
     * Adds no "sip:" scheme or domain. For example, "100" stays "100" over UDP and becomes
     * "100;lr;transport=tcp" over TCP.
     */
    private static String toUri(String number) {
    	return addTransportParam(number);

    }

    /**
     * Example: username "100", domain "pbx", port 5080 and display name "Desk" give "\"Desk\"
     * <sip:100@pbx:5080>" over UDP. Ports 5060 and 0 are left out of the host, and with no display name
     * the result is "sip:100@pbx".
     */
    private static String getLocalUri() {
        String host = domain;
        if (port != 5060 && port != 0) {
            host += ":" + port;
        }

        String uri;
        if (displayName != null) {
            // The transport suffix goes inside the angle brackets. For example, over TCP:
            // "\"Desk\" <sip:100@pbx:5080;lr;transport=tcp>".
            uri = String.format("\"%s\" <sip:%s@%s%s>", displayName, username, host, addTransportParam(""));
        } else {
            uri = String.format("sip:%s@%s%s", username, host, addTransportParam(""));
        }
        return uri;
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || value.equals("");
    }

    /**
     * Returns 0 while no account is tracked. Otherwise it returns the last callback code, or -1 if
     * no callback has arrived since registering.
     */
    public static int getRegState() {
        if (accountId < 0) {
            return 0;
        }
        return regState;
    }
    
    /**
     * Limits delivery to this app's package. When no context has been set, the intent is dropped
     * without notice.
     */
    private static final void broadcast(Intent intent) {
    	if (context != null) {
    		intent.setPackage(context.getPackageName());
    		context.sendBroadcast(intent);
    	}
    }

    /**
     * Modes other than 1 and 2, including the default 0, return the value unchanged. With an empty
     * value only the suffix is returned, which is how getLocalUri appends it.
     */
    private static String addTransportParam(String value) {
    	switch (transportMode) {
    	case 1: // TCP
    		value += ";lr;transport=tcp";
    		break;
    	case 2: // TLS
    		value += ";lr;transport=tls";
    		break;
    	}
    	return value;
    }

	public static synchronized int rlmiSubscribe(String list) {
		if (!initialized) {
            LogFacade.warning("PJSIPManager not inited - ignoring rlmiSubscribeToList");
            return -1;
        }
		list = addTransportParam(list);
        LogFacade.warning(String.format("PJSIPManager rlmi subscribe to presence list:%s", list));
        return PJSIPWrapper.rlmiSubscribeToList(accountId, list);
	}

	/**
	 * Synchronized, so it sees the flag only between whole initialize and release calls.
	 */
	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Unlike rlmiSubscribe, the list is passed without a transport suffix.
	 */
	public static synchronized int rlmiUnsubscribe(String list) {
		if (!initialized) {
			LogFacade.warning("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
			return -1;
		}
		return PJSIPWrapper.rlmiUnsubscribeFromList(accountId, list);
	}
}
