/*
 * Binds the generic SIP call manager to Android. Broadcast receivers turn engine intents (call
 * state, audio media state, video mode, remote video offer) into per-call handler objects, which
 * they pass to handleCallStateChange together with the call id. attachSipManager registers the
 * four instance receivers and detachSipManager unregisters them, so attach must run before those
 * events can arrive; both use the single Context given at construction. The two public static
 * receivers are not registered here and reach the live manager through the application's SIP
 * manager. Call screens are opened by intents that carry the same five call extras, and the do*
 * overrides hand each call action to the call object.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalvatra.media.audio.AudioController;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.AbstractSipCallsManager;
import com.jalvatra.sip.SipCall.SipCallException;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipController.SipControllerException;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.Calendar;

import unique.packagename.VippieApplication;
import unique.packagename.push.PushNotificationActivity;

public class SipCallsManager extends AbstractSipCallsManager
{
	/**
	 * Used for receiver registration, system service lookup and starting activities; it is set
	 * once in the constructor.
	 */
	private Context context;

	/**
	 * Stays 0 until attachSipManager sets it to 4, so getMaxCalls reports 0 for a manager that was
	 * never attached.
	 */
	private int maxCalls = 0;
	
	/**
	 * Builds a call object for a call the engine already holds, then hands it to the base class's
	 * incoming-call path.
	 */
	public static class IncommingCallReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int callId = intent.getExtras().getInt("EXTRA_CALL_ID");
			String uri = intent.getExtras().getString("EXTRA_URI");
			boolean isVideoRequested = intent.getExtras().getBoolean("EXTRA_IS_VIDEO_CALL_REQUESTED");

			LogFacade.verbose("SipCallsManager: IncommingCallReceiver: id = " + callId + " uri = " + uri + " isVideoRequested = " + isVideoRequested);

			SipManager sipManager = VippieApplication.getSipManager();
			sipManager.waitForSip(false);
			// The controller is cast to this class, so the application's SIP manager must hold a
			// SipCallsManager at this point, or a ClassCastException is thrown.
			SipCallsManager sipCallsManager = 
			(SipCallsManager) sipManager.getSipController();
			
			// The raw caller uri is formatted, normalized and parsed, in that order; call type 0
			// is passed, and newCall may return an OutgoingSipCall for offnet or voicemail
			// numbers.
			SipCall call = (SipCall)sipCallsManager.newCall(SipUri.parseSipUri(SipServersManager.normalizeUri(SipServersManager.formatCallerUri(uri))), 0, isVideoRequested);
			// The engine's id is set on the call before handleIncomingCall, so later broadcasts
			// keyed by the same EXTRA_CALL_ID can refer to this call.
			call.setCallId(callId);
			call.applyState(2);

			try
			{
				// A SipControllerException is only logged, so the receiver returns normally and
				// the call gets no further handling here.
				sipCallsManager.handleIncomingCall(call);
			} catch (SipControllerException e)
			{
				LogFacade.warning("IncomingCallReceiver error scheduling incoming call: " + e);
			}
		}
	}

	/**
	 * Writes one entry stamped with the current time; any exception from the store is logged and
	 * swallowed, so callers such as rejectCall never fail because of logging.
	 */
	private static void saveToCallLog(SipUri uri, int type, int duration)
	{
		LogFacade.debug("SipCallsManager - saving call to call log: " + uri);
		try
		{
			VippieApplication.getCallsLogStore().addCall(uri, type, 0, Calendar.getInstance().getTime());	
		}
		catch (Exception e)
		{
			LogFacade.error("SipCallsManager - error saving to call log: " + e);
		}		
	}
		
	/**
	 * Forwards phone state changes to the base class, and does nothing when no controller is
	 * present.
	 */
	public static class PhoneStateChangedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			SipCallsManager sipCallsManager = 
				(SipCallsManager) VippieApplication.getSipManager().getSipController();
			if(sipCallsManager == null)
				return;
			sipCallsManager.notifyGsmCallStateChange();
		}
	}

	/**
	 * Maps TelephonyManager states to 0 for idle, 1 for ringing and 2 for off-hook; any other
	 * value falls through to 0.
	 */
	@Override
	public int getGsmCallState()
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch(tm.getCallState())
		{
			case TelephonyManager.CALL_STATE_IDLE:
				return 0;

			case TelephonyManager.CALL_STATE_RINGING:
				return 1;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return 2;
		}
		
		return 0;
	}

	/**
	 * Registered for the CALLSTATE_CHANGED action in attachSipManager; packs the state, status
	 * code and status info into a handler applied to the call with the given id.
	 */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int id = intent.getExtras().getInt("EXTRA_CALL_ID");
			int state = intent.getExtras().getInt("EXTRA_CALLSTATE");
			int status = intent.getExtras().getInt("EXTRA_STATUS");
			String info = intent.getExtras().getString("EXTRA_STATUS_INFO");
			LogFacade.verbose("SipCallsManager: CallstateReceiver: id=" + id + " state=" + state + " status=" + status + " " + info);
			handleCallStateChange(id, new CallStateChangeHandler(state, status, info));
		}
	};

	/**
	 * Applies one state broadcast in a fixed order: the state first, then assignCallId with the
	 * status code, then any status-specific reaction.
	 */
	private class CallStateChangeHandler implements AbstractSipCallsManager.CallStateHandler
	{
		private int pjsipState;

		private int statusCode;

		private String statusInfo;

		public CallStateChangeHandler(int pjsipState, int statusCode, String statusInfo)
		{
			this.pjsipState = pjsipState;
			this.statusCode = statusCode;
			this.statusInfo = statusInfo;
		}

		@Override
		public void handle(com.jalvatra.sip.SipCall call)
		{
			LogFacade.verbose(String.format("SipCallsManager: handleStateChange call:%s pjsipState=%s status:%d info:%s", call, SipCall.pjsipStateName(pjsipState),
				statusCode, statusInfo));
			SipCall ourCall = (SipCall) call;
			ourCall.applyState(pjsipState);
			ourCall.assignCallId(statusCode);
			// Runs after the call's state has been updated, so a 402 opens the payment screen with
			// the call already in its new state.
			handleSipStatus(statusCode);
		}
	}

	/**
	 * Only 402 triggers an action; every other status code is ignored here.
	 */
	private void handleSipStatus(int status)
	{
		switch(status)
		{
			// 402 Payment Required
			case 402:
			{
				showPaymentRequired();
				break;
			}
		}
	}

	private void showPaymentRequired()
	{	    
	    // Uses the application context rather than the stored one; FLAG_ACTIVITY_NEW_TASK is
	    // required to start an activity from a non-activity context.
	    final Intent intent = new Intent(VippieApplication.getContext(),PushNotificationActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
	    intent.putExtra("push_notification_type", 4);
	    VippieApplication.getContext().startActivity(intent);
	}
	
	/**
	 * Registered for MEDIASTATE_CHANGED; carries only the audio media state for the call id.
	 */
	private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int id = intent.getExtras().getInt("EXTRA_CALL_ID");
			int audioState = intent.getExtras().getInt("EXTRA_AUDIO_MEDIA_STATE");
			
			handleCallStateChange(id, new AudioMediaStateHandler(audioState));
		}
	};

	/**
	 * Stores the audio state on the call before logging it. The name lookup serves the log only: a
	 * value outside 0 to 4 is logged with an empty name but is still stored.
	 */
	private class AudioMediaStateHandler implements AbstractSipCallsManager.CallStateHandler
	{
		private int audioState;
		
		public AudioMediaStateHandler(int mediaState)
		{
			this.audioState = mediaState;
		}

		@Override
		public void handle(com.jalvatra.sip.SipCall call)
		{
			SipCall ourCall = (SipCall) call;
			ourCall.setMediaState(audioState);

			String audioStateName = "";
			switch (audioState)
			{
				case 0:
					audioStateName = "NONE";
					break;

				case 1:
					audioStateName = "ACTIVE";
					break;

				case 2:
					audioStateName = "LOCAL_HOLD";
					break;

				case 3:
					audioStateName = "REMOTE_HOLD";
					break;

				case 4:
					audioStateName = "ERROR";
					break;

				default:
					break;
			}
			LogFacade.verbose(String.format("SipCallsManager: handleAudioMediaStateChange call:%s (Audio = %s)", call, audioStateName));
		}
	}

	/**
	 * Registered for VIDEOMODE_CHANGED; reads the video state as an int from the
	 * EXTRA_IS_VIDEO_CALL_REQUESTED extra.
	 */
	private BroadcastReceiver videoModeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int id = intent.getExtras().getInt("EXTRA_CALL_ID");
			int videoState = intent.getExtras().getInt("EXTRA_IS_VIDEO_CALL_REQUESTED");

			handleCallStateChange(id, new VideoMediaStateHandler(videoState));
		}
	};

	/**
	 * Follows the same pattern as the audio handler but writes the call's video state; unknown
	 * values are stored and logged with an empty name.
	 */
	private class VideoMediaStateHandler implements AbstractSipCallsManager.CallStateHandler
	{
		private int videoState;

		public VideoMediaStateHandler(int mediaState)
		{
			this.videoState = mediaState;
		}

		@Override
		public void handle(com.jalvatra.sip.SipCall call)
		{
			SipCall ourCall = (SipCall) call;
			ourCall.setVideoState(videoState);

			String videoStateName = "";
			switch (videoState)
			{
				case 0:
					videoStateName = "NONE";
					break;

				case 1:
					videoStateName = "ACTIVE";
					break;

				case 2:
					videoStateName = "LOCAL_HOLD";
					break;

				case 3:
					videoStateName = "REMOTE_HOLD";
					break;

				case 4:
					videoStateName = "ERROR";
					break;

				default:
					break;
			}
			LogFacade.verbose(String.format("SipCallsManager: handleVideoMediaStateChange call:%s (Video = %s)", call, videoStateName));
		}
	}

	/**
	 * Registered for INTENT_REMOTE_VIDEO_OFFER; only the call id is read, because the handler
	 * carries no data.
	 */
	private BroadcastReceiver incomingVideoOfferReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int id = intent.getExtras().getInt("EXTRA_CALL_ID");

			handleCallStateChange(id, new RemoteVideoOfferHandler());
		}
	};

	private class RemoteVideoOfferHandler implements AbstractSipCallsManager.CallStateHandler
	{
		@Override
		public void handle(com.jalvatra.sip.SipCall call)
		{
			SipCall ourCall = (SipCall) call;
			ourCall.onRemoteVideoOffer();
			LogFacade.verbose(String.format("SipCallsManager: handleRemoteVideoOffer call:%s", call));
		}
	}

	/**
	 * Protected, so instances come from this package or from subclasses; no receivers are
	 * registered until attachSipManager runs.
	 */
	protected SipCallsManager(Context context)
	{
		LogFacade.info("SipCallsManager.create()");
		this.context = context;
	}

	@Override
	protected AbstractSipCall newCall(SipUri uri, int callType, boolean isVideo)
	{
		SipCall sipCall = null;
		// The check uses the uri's string form. Offnet and voicemail numbers get an
		// OutgoingSipCall and all others a plain SipCall, whatever the call type or direction.
		if (SipServersManager.isOffnetOrVoicemailNumber(uri.toString())){
			sipCall = new OutgoingSipCall(uri, callType, isVideo);
		}else{
			sipCall = new SipCall(uri, callType, isVideo);
		}
		return sipCall;
	}

	@Override
	protected void attachSipManager(ISipManager sipManager)
	{
		// The base attachment runs first. Each of the four receivers is then registered in its own
		// try, so one failure does not stop the others.
		super.attachSipManager(sipManager);
		maxCalls = 4;
		try
		{
			// From API 33 (TIRAMISU) a context-registered receiver must declare its export flag.
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older versions
			// use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(callStateReceiver, new IntentFilter("unique.packagename.CALLSTATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(callStateReceiver, new IntentFilter("unique.packagename.CALLSTATE_CHANGED"));
			}
		} catch (Exception e)
		{
			LogFacade.warning("Error registering callStateReceiver - already registered?" + e);
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(videoModeReceiver, new IntentFilter("unique.packagename.VIDEOMODE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(videoModeReceiver, new IntentFilter("unique.packagename.VIDEOMODE_CHANGED"));
			}
		} catch (Exception e)
		{
			LogFacade.warning("Error registering videoModeReceiver - already registered?" + e);
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(incomingVideoOfferReceiver, new IntentFilter("unique.packagename.INTENT_REMOTE_VIDEO_OFFER"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(incomingVideoOfferReceiver, new IntentFilter("unique.packagename.INTENT_REMOTE_VIDEO_OFFER"));
			}
		} catch (Exception e)
		{
			LogFacade.warning("Error registering incomingVideoOfferReceiver - already registered?" + e);
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mediaStateReceiver, new IntentFilter("unique.packagename.MEDIASTATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mediaStateReceiver, new IntentFilter("unique.packagename.MEDIASTATE_CHANGED"));
			}
		} catch (Exception e)
		{
			LogFacade.warning("Error registering mediaStateReceiver - already registered?" + e);
		}
	}

	@Override
	protected void detachSipManager()
	{
		// Each unregister is wrapped separately, because unregistering a receiver that was never
		// registered throws IllegalArgumentException; that is logged and the next receiver is
		// still tried.
		super.detachSipManager();
		try
		{
			context.unregisterReceiver(callStateReceiver);
		} catch (Exception e)
		{
			LogFacade.warning("SipCallsManager error while unregistering receiver: " + e);
		}
		try
		{
			context.unregisterReceiver(videoModeReceiver);
		} catch (Exception e)
		{
			LogFacade.warning("SipCallsManager error while unregistering receiver: " + e);
		}
		try
		{
			context.unregisterReceiver(incomingVideoOfferReceiver);
		} catch (Exception e)
		{
			LogFacade.warning("SipCallsManager error while unregistering receiver: " + e);
		}
		try
		{
			context.unregisterReceiver(mediaStateReceiver);
		} catch (Exception e)
		{
			LogFacade.warning("SipCallsManager error while unregistering receiver: " + e);
		}
	}

	/**
	 * Left empty because state changes are applied through the handler objects instead.
	 */
	@Override
	protected void onCallStateChanged(com.jalvatra.sip.SipCall call, int state, int status)
	{
	}

	@Override
	public int getMaxCalls()
	{
		return maxCalls;
	}

	/**
	 * Returns a bare intent that brings an existing call screen forward with REORDER_TO_FRONT;
	 * unlike onOutgoingCall, it carries no call extras.
	 */
	public static Intent getCallScreenIntent()
	{
		Intent intent = new Intent("unique.packagename.ACTION_SIP_OUTGOING_CALL");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	@Override
	protected void onOutgoingCall(com.jalvatra.sip.SipCall call)
	{
		// CLEAR_TOP plus the extras starts the call screen for this call; the activity is started
		// before the base class handles the call.
		Intent intent = new Intent("unique.packagename.ACTION_SIP_OUTGOING_CALL");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallExtras(call, intent);
		context.startActivity(intent);
		super.onOutgoingCall(call);
	}

	@Override
	protected void onIncomingCall(com.jalvatra.sip.SipCall call)
	{
		// The ringing broadcast is sent before the incoming-call screen opens.
		AudioController.sendRingingBroadcast(context);
		Intent intent = new Intent("unique.packagename.ACTION_SIP_INCOMING_CALL");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		putCallExtras(call, intent);
		context.startActivity(intent);
		super.onIncomingCall(call);
	}

	@Override
	protected void onCallEnded(AbstractSipCall call)
	{
		// Restores normal audio before the base class finishes ending the call.
		AudioController.sendNormalBroadcast(context);
		super.onCallEnded(call);
	}

	/**
	 * Every call passed here must be a SipCall from this package, or the casts throw.
	 */
	private void putCallExtras(com.jalvatra.sip.SipCall call, Intent intent)
	{
		intent.putExtra("EXTRA_CALL_ID", ((SipCall) call).getCallId());
		intent.putExtra("EXTRA_CALL_URI", ((SipCall) call).getSipUri());
		intent.putExtra("EXTRA_CALL_TYPE", ((SipCall) call).getDirection());
		intent.putExtra("EXTRA_CALL_STATE", ((SipCall) call).getState());
		intent.putExtra("EXTRA_CALL_VIDEO", ((SipCall) call).isVideoCall());
	}

	@Override
	protected int getErrorStatus()
	{
		return -1;
	}

	@Override
	protected int placeCall(com.jalvatra.sip.SipCall sipCall) throws SipCallException
	{
		SipCall ourCall = (SipCall) sipCall;
		// The ringing broadcast goes out before the call is made, even if makeCall then fails.
		AudioController.sendRingingBroadcast(context);
		int id;
		try
		{
			LogFacade.debug("SipCallsManager making " + ourCall);
			id = ourCall.makeCall();
			LogFacade.info("SipCallsManager - makeCall - assigned call id: " + ourCall);
		} catch (Exception e)
		{
			// Any exception from makeCall is wrapped, so callers see only SipCallException.
			throw new SipCallException(e);
		}
		// A negative id also counts as failure; a zero or positive id is returned as the engine's
		// call id.
		if (id < 0)
		{
			throw new SipCallException("PJSipCall: id < 0");
		}
		return id;
	}

	@Override
	protected void rejectCall(com.jalvatra.sip.SipCall sipCall)
	{
		int id = ((AbstractSipCall) sipCall).getCallId();
		LogFacade.debug("SipCallsManager - rejecting call: " + id);
		// The id is passed to the SIP service; an exception is logged, and the call log entry
		// below is written either way.
		try
		{
			SipManager.getSipService().addToConference(id);
			LogFacade.debug("SipCallsManager - call rejected: " + id);
		} catch (Exception e)
		{
			LogFacade.warning("SipCallsManager - call reject error! " + e);
		}

		// update the log
		saveToCallLog(sipCall.getSipUri(), 2, 0);
	}

	@Override
	protected void doAcceptCall(com.jalvatra.sip.SipCall sipCall, boolean accept) throws SipCallException
	{
		AbstractSipCall ourCall = (AbstractSipCall) sipCall;
		// Accepting a call that is already confirmed is a no-op with a warning, so a repeated
		// accept or reject never reaches the call object.
		if (ourCall.isConfirmed())
		{
			LogFacade.warning("SipCallsManager call accept ignored, already accepted: " + sipCall);
			return;
		}

		ourCall.accept(accept);
	}

	@Override
	protected void doEndCall(com.jalvatra.sip.SipCall sipCall) throws SipCallException
	{
		((AbstractSipCall) sipCall).hangUp();
	}

	@Override
	protected void doSetCallHold(com.jalvatra.sip.SipCall sipCall, boolean hold) throws SipCallException
	{
		((AbstractSipCall) sipCall).setOnHold(hold);
	}

	@Override
	protected void doSendDtmf(com.jalvatra.sip.SipCall sipCall, String tone) throws SipCallException
	{
		((AbstractSipCall) sipCall).sendDtmf(tone);
	}

	@Override
	protected void doSetCallVideo(com.jalvatra.sip.SipCall sipCall) throws SipCallException
	{
		((AbstractSipCall) sipCall).toggleVideo();
	}

	@Override
	protected void doTransferCall(com.jalvatra.sip.SipCall sipCall, SipUri uri) throws SipCallException
	{
		((AbstractSipCall) sipCall).transfer(uri);
	}

	@Override
	protected void doJoinCalls(com.jalvatra.sip.SipCall sipCall, com.jalvatra.sip.SipCall sipCall2) throws SipCallException
	{
		try {
			// attended transfer: the engine joins the two calls (native transferCalls)
			SipManager.getSipService().transferCalls(sipCall.getCallId(), sipCall2.getCallId());
		} catch (Exception e) {
			// Any exception from the service is rethrown as SipCallException, so the base class
			// sees one failure type for every call action.
			throw new SipCallException(e);
		}
	}

	@Override
	public String getCallInfo(com.jalvatra.sip.SipCall sipCall)
	{
		return ((AbstractSipCall) sipCall).describe();
	}
}
