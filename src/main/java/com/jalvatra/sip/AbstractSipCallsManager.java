/*
 * Keeps the list of SIP calls and conferences, tracks which call is active, and passes call events
 * to registered SipControllerListener objects. Public operations are handed to an
 * AsyncCallsManager, either as posted Runnables or through its own call methods, and most list
 * reads and changes first call checkMainThread with a label. Subclasses provide the protocol work
 * through placeCall and the do* methods, plus the call limit and the GSM phone state. Calls report
 * changes through callListener, which sends them to the on* hooks; those post their work back to
 * the executor. attachSipManager must run before any posted work, and detachSipManager ends every
 * call and then stops the executor.
 */
package com.jalvatra.sip;

import android.telephony.TelephonyManager;

import com.jalvatra.sip.SipCall.SipCallException;
import com.jalvatra.util.Uri;
import com.jalvatra.util.LogFacade;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;

public abstract class AbstractSipCallsManager implements SipController {

	/**
	 * calls is a plain LinkedList. Operations that change it are posted to callExecutor through
	 * post instead of running on the caller's thread.
	 */
	private List<AbstractSipCall> calls;

	/**
	 * Conferences made by mergeCalls. Each one is also in calls as a single entry, while its
	 * member calls are taken out of calls.
	 */
	private List<Conference> conferences;

	private CopyOnWriteArraySet<SipControllerListener> listeners;

	/**
	 * The call whose hold state holdOtherCalls manages and that listeners receive in onCalls. Null
	 * when no call is active. handleSetActiveCall only sets it to a call that is in calls.
	 */
	private SipCall activeCall;

	/**
	 * Executor that every posted Runnable and the direct call operations go through. It is created
	 * stopped: started in attachSipManager and stopped in detachSipManager.
	 */
	private AsyncCallsManager callExecutor;

	private ISipManager sipManager;

	/**
	 * The same instance is added in attachSipManager and removed in detachSipManager, so it must
	 * stay one final object.
	 */
	private final ISipManager.SipManagerListener sipManagerListener = new RegistrationListener();

	/**
	 * Reacts only to registration results; the other manager callbacks are left empty.
	 */
	private class RegistrationListener implements ISipManager.SipManagerListener {
		
		@Override
		public void onOpen(ISipManager sipManager) {
		}
		
		@Override
		public void onReady(ISipManager sipManger) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regStateInfo) {
			// Acts only on a change from a nonzero to a zero status. For example, lastStatus 200
			// and status 0 ends the calls, while 0 followed by 0 does nothing.
			if (status == 0 && lastStatus != 0) {
				LogFacade.debug("AbstractSipCallsManager registration lost - ending all calls...");
				try {
					callExecutor.post(new Runnable() {

						@Override
						public void run() {
							// The loop runs over a snapshot, because endCall can remove the call
							// it ends from calls.
							SipCall[] callArray = new SipCall[calls.size()];
							calls.toArray(callArray);

							// This can remove calls from the calls list
							for (SipCall call : callArray) {
								try {
									endCall(call);
								} catch (Exception e) {
									LogFacade.warning("AbstractSipCallsManager error ending call: " + call);
								}
							}
						}

					});

				} catch (Exception e) {
					LogFacade.warning("AbstractSipCallsManager error while shceduling all calls end");
				}
			}
		}

	}

	/**
	 * Gives the executor as a CallExecutor, the type used for checkMainThread and the other direct
	 * calls.
	 */
	private CallExecutor executor() {
		return callExecutor;
	}

	protected AbstractSipCallsManager() {
		calls = new LinkedList<AbstractSipCall>();
		conferences = new LinkedList<Conference>();
		listeners = new CopyOnWriteArraySet<SipControllerListener>();

		// The executor gets this manager so it can call back into the handle* methods.
		callExecutor = new AsyncCallsManager(this);
	}

	@Override
	public void addListener(SipControllerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(SipControllerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Only takes the call out of the list. Listeners hear of it only when the caller then calls
	 * notifyCallsChanged.
	 */
	protected void removeCall(AbstractSipCall call) {
		LogFacade.verbose("AbstractSipCallsManager removing call: " + call);
		calls.remove(call);
	}

	/**
	 * Makes the first listed call active, or clears the active call when the list is empty. For
	 * example, calls [B, C] makes B active.
	 */
	private void updateActiveCall() {
		AbstractSipCall _call = null;
		if (getCallsCount() > 0) {
			try {
				_call = getCall(0);
			} catch (Exception e) {
				LogFacade.warning("AbstractSipCallsManager: updating call error: " + e);
			}
		}
		handleSetActiveCall(_call);
	}

	protected List<AbstractSipCall> getCalls() {
		return calls;
	}

	/**
	 * The executor is started before the manager is stored and before this class listens for
	 * registration changes.
	 */
	protected void attachSipManager(ISipManager manager) {
		callExecutor.start();
		this.sipManager = manager;
		this.sipManager.addListener(sipManagerListener);
	}

	/**
	 * Calls are ended at once here rather than posted. That happens while sipManager is still set
	 * and before the executor stops.
	 */
	protected void detachSipManager() {
		try {
			getSipManager().removeListener(sipManagerListener);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager close: SipManager is null", e);
		}
		endAllCalls();
		sipManager = null;
		callExecutor.stop();
	}

	/**
	 * The list and activeCall are cleared before each call is ended, and no onCalls notification
	 * is sent.
	 */
	private void endAllCalls() {
		LogFacade.warning("AbstractSipCallsManager ending and removing all calls");

		SipCall[] tempArray = new SipCall[calls.size()];
		calls.toArray(tempArray);
		calls.clear();
		activeCall = null;

		for (SipCall call : tempArray) {
			handleEndCall(call);
		}
	}

	/**
	 * Throws instead of returning null. Callers catch this and log a "SipManager is null" warning.
	 */
	protected ISipManager getSipManager() throws Exception {
		if (this.sipManager != null) {
			return this.sipManager;
		} else {
			throw new Exception("SipManager is null sorry");
		}
	}

	/**
	 * Hook that lets subclasses supply their own Conference instance for mergeCalls.
	 */
	protected Conference createConference() {
		return new Conference();
	}

	/**
	 * A deferred action on one call, run by handleCallStateChange once it has found the call by
	 * id.
	 */
	public interface CallStateHandler {
		void handle(SipCall c);
	}

	/**
	 * The listener set on every created, incoming and conference call. It forwards each event to
	 * the matching protected hook.
	 */
	private AbstractSipCall.CallListener callListener = new AbstractSipCall.CallListener() {

		@Override
		public void onStateChanged(AbstractSipCall call, int fromState, int toState) {
			LogFacade.verbose(String.format("AbstractSipCallsManager onStateChanged %s->%s call:%s",
					AbstractSipCall.stateName(fromState), AbstractSipCall.stateName(toState), call));
			AbstractSipCallsManager.this.onCallStateChanged(call, fromState, toState);
			// First onCallStateChanged sees every change; then the call's current state picks one
			// extra hook: 3 goes to onCallUpdated, 4 to onCallConfirmed and 5 to onCallEnded. Any
			// other state gets no extra hook.
			switch (call.getState()) {
			case 3:
				AbstractSipCallsManager.this.onCallUpdated(call);
				break;
			case 4:
				AbstractSipCallsManager.this.onCallConfirmed(call);
				break;
			case 5:
				AbstractSipCallsManager.this.onCallEnded(call);
				break;
			}
		}

		@Override
		public void onInConferenceChanged(AbstractSipCall call, boolean inConference) {
		}

		@Override
		public void onMediaStateChanged(AbstractSipCall call, int state) {
			AbstractSipCallsManager.this.onMediaState(call, state);
		}

		@Override
		public void onVideoStateChanged(AbstractSipCall call, int videoMode) {
			AbstractSipCallsManager.this.onCallVideoMode(call, videoMode);
		}

		@Override
		public void onRemoteVideoOffer(AbstractSipCall call) {
			AbstractSipCallsManager.this.onCallRemoteVideoOffer(call);
		}

		@Override
		public void onDtmf(AbstractSipCall call, String digits) {
			AbstractSipCallsManager.this.onCallDtmf(call, digits);
		}
	};

	/**
	 * Returns as soon as the work is posted. A refused or failed call is only logged, so the
	 * caller gets no exception for it.
	 */
	@Override
	public final void makeCall(final SipUri uri, final boolean asVideo) throws SipControllerException {
		try {
			callExecutor.post(new Runnable() {

				@Override
				public void run() {
					boolean submitted = asVideo;
					try {
						// Null here means a GSM call was in progress or the call could not be
						// created or added, so no listener is told.
						AbstractSipCall call = createCallIfAllowed(uri, submitted);
						if (call != null) {
							onOutgoingCall(call);
							notifyCallsChanged();
							callExecutor.makeCall(call);
						}
					} catch (Exception exc) {
						LogFacade.warning("AbstractSipCallsManager makeCall error: " + exc);
					}

				}
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Builds the call object only. createCall then sets its listener and puts it in the list.
	 */
	protected abstract AbstractSipCall newCall(SipUri uri, int direction, boolean isRemoteVideoEnabled);

	/**
	 * The listener is set before addCall. If addCall throws, the new call never enters the list.
	 */
	protected final AbstractSipCall createCall(SipUri uri, int direction, boolean isMyVideoEnabled)
			throws SipControllerException {
		LogFacade.debug("AbstractSipCallsManager creating call: " + uri);
		executor().checkMainThread("createCallAndAdd");
		AbstractSipCall call = newCall(uri, direction, isMyVideoEnabled);
		call.setListener(callListener);
		addCall(call);
		return call;
	}

	/**
	 * A call whose uri matches a listed call in state 5 replaces that call without the limit
	 * check. A match in any other state is refused. A new uri is added only while there is room.
	 */
	protected void addCall(AbstractSipCall call) throws SipControllerException {
		LogFacade.debug("AbstractSipCallsManager adding call: " + call);
		executor().checkMainThread("addCall");
		SipUri sipUri = call.getSipUri();
		SipCall existingCallWithSameUri = findCallByUri(sipUri);
		if (existingCallWithSameUri != null) {
			boolean hasInvalidState = existingCallWithSameUri.getState() == 5;
			if (!hasInvalidState) {
				throw new SipControllerException(String.format("Call with uri %s already exists!", sipUri));
			}
			LogFacade.verbose("AbstractSipCallsManager detected existing call with the same uri but it can be removed");
			calls.remove(existingCallWithSameUri);
			LogFacade.verbose("AbstractSipCallsManager removed existing call: " + existingCallWithSameUri);
		} else if (!isMaximumCallsCountReached()) {
			throw new SipControllerException("Maximum calls count reached!");
		}
		calls.add(call);
		LogFacade.verbose("AbstractSipCallsManager added call: " + call);
	}

	/**
	 * Compares full SipUri values and returns the first match, or null. Conference members are not
	 * searched.
	 */
	private SipCall findCallByUri(SipUri uri) {
		SipCall result = null;
		executor().checkMainThread("getCallByUri");
		for (SipCall call : calls) {
			if (call.getSipUri().equals(uri)) {
				result = call;
				break;
			}
		}
		return result;
	}

	/**
	 * Compares only the user part, so the same user at another domain counts as a match. Returns
	 * the first match, or null.
	 */
	private SipCall findCallByUser(SipUri uri) {
		SipCall result = null;
		executor().checkMainThread("getCallByUser");
		String user = uri.getUser();
		for (SipCall call : calls) {
			if (call.getSipUri().getUser().equals(user)) {
				result = call;
				break;
			}
		}
		return result;
	}

	protected int getCallsCount() {
		executor().checkMainThread("getCallsCount");
		// Returns 0 rather than failing when calls is null.
		return calls != null ? calls.size() : 0;
	}

	protected AbstractSipCall getCall(int index) {
		executor().checkMainThread("getCall");
		return calls.get(index);
	}

	private SipCall getActiveCall() {
		executor().checkMainThread("getActiveCall");
		return activeCall;
	}

	/**
	 * True while fewer than getMaxCalls calls are listed. For example, max 2 with 1 call gives
	 * true, and with 2 calls gives false.
	 */
	protected boolean isMaximumCallsCountReached() {
		executor().checkMainThread("isMaximumCallsCountReached");
		return (calls.size() < getMaxCalls()) ? true : false;
	}

	/**
	 * Handed straight to the executor, not posted. Any failure comes back as
	 * SipControllerException.
	 */
	@Override
	public final void acceptCall(SipCall call, boolean asVideo) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager acceptCall:%s", call));
		try {
			callExecutor.acceptCall(call, asVideo);
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	@Override
	public final void endCall(final SipCall call) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager endCall:%s", call));
		try {
			callExecutor.post(new Runnable() {
				
				@Override
				public void run() {
					// call can be already in 'offline' state and only needs to be cleaned up
					if (call.getState() == 5) {
						LogFacade.verbose("AbstractSipCallsManager ending already ended call");
						removeCall((AbstractSipCall) call);
						notifyCallsChanged();
						return;
					}
					// Posts a change to state 5 for this call's id and then asks the executor to
					// end the call. The state change runs later, when the posted handler finds the
					// call.
					handleCallStateChange(call.getCallId(), new StateChangeCommand(5));
					callExecutor.endCall(call);
				}
				
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * A direct executor call, like acceptCall.
	 */
	@Override
	public final void setCallHold(SipCall call, boolean onHold) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager setCallHold:%s hold:%b", call, onHold));
		try {
			callExecutor.setCallHold(call, onHold);
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Unlike the other public operations, a failure here is logged instead of being
	 * raised as SipControllerException.
	 */
	@Override
	public final void setVideo(SipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager toggleVideoStream:%s", call));
		try {
			callExecutor.setVideo(call);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager setVideo error: " + e);
		}
	}

	@Override
	public final void sendDtmf(SipCall call, String dtmf) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager sendDTMF call:%s", call));
		try {
			callExecutor.sendDtmf(call, dtmf);
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Posted work. A call that is already active, or is not in calls, leaves the active call as it
	 * is, but listeners still get onCalls.
	 */
	@Override
	public final void setActiveCall(final SipCall call) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager setActiveCall call:%s", call));
		try {
			callExecutor.post(new Runnable() {
				
				@Override
				public void run() {
					handleSetActiveCall(call);
					notifyCallsChanged();
				}
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * If the call is absent from calls, for example because it is a conference member, nothing
	 * changes and onActiveCallChanged is not fired.
	 */
	protected void handleSetActiveCall(SipCall call) {
		LogFacade.debug("AbstractSipCallsManager handleSetActiveCall: " + call);
		executor().checkMainThread("handleSetActiveCall");
		if (call == null) {
			// we have no active call
			activeCall = null;
			onActiveCallChanged(null);
		} else if (call != null && activeCall != call && calls.contains(call)) {
			// we have active call
			activeCall = call;
			holdOtherCalls(activeCall);
			onActiveCallChanged((AbstractSipCall) activeCall);
		}
	}

	/**
	 * Does nothing unless activeCall is confirmed. Then it holds every other listed call and
	 * unholds the given one. An error on one call is logged and the loop goes on.
	 */
	private void holdOtherCalls(SipCall callToSkip) {
		if (activeCall.isConfirmed()) {
			for (AbstractSipCall call : calls) {
				if (call == callToSkip) {
					continue;
				}
				try {
					call.setOnHold(true);
				} catch (Exception e) {
					LogFacade.warning(String.format("AbstractSipCallsManager set call:%s hold:true error:%s ", call, e));
				}
			}

			try {
				((AbstractSipCall) callToSkip).setOnHold(false);
			} catch (Exception e) {
				LogFacade.warning(String.format("AbstractSipCallsManager set active call:%s hold:false error:%s ",
						callToSkip, e));
			}
		}
	}

	/**
	 * A direct executor call. handleTransferCall tells listeners only after a transfer succeeds.
	 */
	@Override
	public final void transferCall(SipCall call, SipUri uri) throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager transferCall call:%s uri:%s", call, uri));
		try {
			callExecutor.transferCall(call, uri);
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Posted work. Only confirmed calls are merged, and mergeCalls checks that there are enough of
	 * them.
	 */
	@Override
	public final void makeConference() throws SipControllerException {
		LogFacade.debug(String.format("AbstractSipCallsManager makeConerence"));
		try {
			callExecutor.post(new Runnable() {
				
				@Override
				public void run() {
					List<SipCall> callsToConference = new LinkedList<SipCall>();
					for (SipCall call : calls) {
						if (call.isConfirmed()) {
							callsToConference.add(call);
						}
					}
					mergeCalls(callsToConference);
				}
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Needs at least 2 calls, otherwise it logs and returns. Example: with A confirmed and active,
	 * B confirmed and C ringing, the conference holds A and B with A as its active call, calls
	 * becomes [C, conference], and the conference becomes the active call.
	 */
	private void mergeCalls(List<SipCall> callsToConference) {
		LogFacade.debug("AbstractSipCallsManager makeConference: " + callsToConference.toString());
		if (callsToConference.size() < 2) {
			LogFacade.warning("Conference can be created with at least 2 calls");
			return;
		}
		executor().checkMainThread("handleMakeConference");

		AbstractSipCall conferenceActiveCall = null;
		final Conference conference = createConference();
		conference.setListener(callListener);

		// Every listed call is unheld, merged or not, and the manager's active call is noted if it
		// is in the list.
		for (AbstractSipCall call : calls) {
			try {
				call.setOnHold(false);
			} catch (SipCallException e) {
				LogFacade.error(e);
			}
			if (activeCall == call) {
				conferenceActiveCall = call;
			}
		}

		for (SipCall callToConference : callsToConference) {
			AbstractSipCall call = (AbstractSipCall) callToConference;
			calls.remove(call);
			conference.addCall(call);
		}
		// May be null, or a call that was not merged, when the active call was not among the
		// confirmed calls.
		conference.setActiveCall(conferenceActiveCall);

		calls.add(conference);
		conferences.add(conference);

		onConferenceStart(conference);
		handleSetActiveCall(conference);
		notifyCallsChanged();
	}

	/**
	 * Posted work. It makes active the call that the conference had as its own active call, or
	 * falls back to the first listed call.
	 */
	@Override
	public final void endConference(final Conference conference) throws SipControllerException {
		try {
			callExecutor.post(new Runnable() {
				
				@Override
				public void run() {
					SipCall next = releaseConference(conference);
					if (next != null) {
						handleSetActiveCall(next);
					} else {
						updateActiveCall();
					}
				}
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * The conference's own active call is given back as the next call only if the conference was
	 * the manager's active call. Every other member goes back into calls on hold, and the
	 * conference stops reporting events here.
	 */
	private SipCall releaseConference(Conference conference) {
		LogFacade.debug("AbstractSipCallsManager endConference: " + conference);
		executor().checkMainThread("handleEndConference");
		onConferenceEnd(conference);
		final AbstractSipCall next;
		if (activeCall == conference) {
			next = conference.getActiveCall();
		} else {
			next = null;
		}
		// The local array shadows the calls field, so this.calls refers to the manager's list.
		Object[] calls = conference.getCalls().toArray();
		conference.setListener(null);
		this.calls.remove(conference);
		for (Object c : calls) {
			AbstractSipCall call = (AbstractSipCall) c;
			try {
				if (call != next) {
					call.setOnHold(true);
				}
			} catch (SipCallException e) {
				LogFacade.error(e);
			}
			conference.removeCall(call);
			this.calls.add(call);
		}
		conferences.remove(conference);
		notifyCallsChanged();
		LogFacade.verbose("AbstractSipCallsManager active call taken from conference: " + next);
		return next;
	}

	protected void onOutgoingCall(SipCall call) {
		if (call.isSupported()) {
			try {
				getSipManager().getVideoController().startDialing(call);
			} catch (Exception e) {
				LogFacade.warning("AbstractSipCallsManager onOutgoingCall: SipManager is null", e);
			}
		}
		executor().checkMainThread("onOutgoingCall");
		for (SipControllerListener listener : listeners) {
			listener.onOutgoingCall(call);
		}
	}

	/**
	 * Run after the call is already listed. So a size above 1 means another call exists and the
	 * phone vibrates instead of ringing: one existing call plus this one gives 2, so it vibrates.
	 */
	protected void onIncomingCall(SipCall call) {
		executor().checkMainThread("onIncomingCall");
		for (SipControllerListener listener : listeners) {
			listener.onIncomingCall(call);
		}
		// Handle video
		try {
			if (calls.size() > 1) {
				getSipManager().getVideoController().startVibration(call);
			} else {
				getSipManager().getVideoController().startRinging(call);
			}
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager onIncomingCall: SipManager is null", e);
		}
	}

	/**
	 * Listeners receive a state 3 change as onCallRinging.
	 */
	protected void onCallUpdated(final AbstractSipCall call) {
		executor().post(new Runnable() {
			public void run() {
				for (SipControllerListener listener : listeners) {
					listener.onCallRinging(call);
				}
			}
		});
	}

	/**
	 * Posted work. Tells listeners first, then stops ringing, vibration and dialing, then runs
	 * holdOtherCalls for the current active call.
	 */
	protected void onCallConfirmed(final AbstractSipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallConfirmed:%s", call));
		try {
			executor().post(new Runnable() {
				public void run() {
					for (SipControllerListener listener : listeners) {
						listener.onCallConfirmed(call);
					}
					// VideoIntegration
					try {
						VideoController sipVideoController = getSipManager().getVideoController();
						sipVideoController.stopRinging(call);
						sipVideoController.stopVibration(call);
						sipVideoController.stopDialing(call);
					} catch (Exception e) {
						LogFacade.warning("AbstractSipCallsManager onCallConfirmed: SipManager is null", e);
					}
					// Navigating between calls
					holdOtherCalls(activeCall);
				}
			});
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager error onCallConfirmed: ", e);
		}
	}

	/**
	 * Posted work. If the call was the second-last member of a conference, the call released from
	 * that conference becomes active; otherwise the first listed call does.
	 */
	protected void onCallEnded(final AbstractSipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallEnded:%s", call));
		try {
			executor().post(new Runnable() {
				public void run() {
					SipCall next = handleEndedCall(call);
					if (next != null) {
						handleSetActiveCall(next);
					} else {
						updateActiveCall();
					}
					notifyCallsChanged();
				}
			});
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager error onCallEnded: " + e);
		}
	}

	/**
	 * Returns a call to make active only when ending this call releases its conference. Otherwise
	 * it returns null.
	 */
	private SipCall handleEndedCall(final AbstractSipCall call) {
		SipCall result = null;
		// VideoIntegration
		try {
			// Reads the field directly. A null manager ends in an exception that the catch below
			// logs.
			VideoController sipVideoController = sipManager.getVideoController();
			sipVideoController.stopRinging(call);
			sipVideoController.stopVibration(call);
			sipVideoController.stopDialing(call);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager handleEndedCall: SipManager is null", e);
		}
		if (call.isInConference()) {
			Conference conference = (Conference) call.getLinkedCall();
			for (SipControllerListener listener : listeners) {
				listener.onCallEnded(call);
			}
			if (conference != null) {
				conference.removeCall(call);
				// A conference left with one member or none is broken up, and that member goes
				// back into calls.
				if (conference.size() <= 1) {
					result = releaseConference(conference);
				}
			}
		} else {
			// check status code
			if (call.getStatusCode() == 0 || call.isIncoming()) {
				// Only calls with status code 0, or incoming calls, are removed. Any other call
				// stays listed until endCall cleans it up or addCall replaces it by uri.
				removeCall(call);
			}
			for (SipControllerListener listener : listeners) {
				listener.onCallEnded(call);
			}
		}
		return result;
	}

	/**
	 * Posted work. Media state 1 stops ringing, vibration, dialing and hold music, and 3 starts
	 * hold music. Other values do nothing.
	 */
	protected void onMediaState(final AbstractSipCall call, final int state) {
		LogFacade.debug(String.format("AbstractSipCallsManager onMediaState:%s mediaState:%d", call, state));
		executor().post(new Runnable() {
			public void run() {
				try {
					VideoController sipVideoController = getSipManager().getVideoController();
					switch (state) {
					case 1:
						sipVideoController.stopRinging(call);
						sipVideoController.stopVibration(call);
						sipVideoController.stopDialing(call);
						sipVideoController.stopHoldMusic(call);
						break;
					case 3:
						sipVideoController.startHoldMusic(call);
						break;
					}
				} catch (Exception e) {
					LogFacade.warning("AbstractSipCallsManager onCallAudioMediaStateChanged: SipManager is null", e);
				}
			}
		});
	}

	/**
	 * Posted work that only passes the video mode on to listeners.
	 */
	protected void onCallVideoMode(final AbstractSipCall call, final int videoMediaState) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallVideoMode:%s videoMediaState:%d", call,
				videoMediaState));
		executor().post(new Runnable() {
			public void run() {
				for (SipControllerListener listener : listeners) {
					listener.onCallVideoMediaStateChanged(call, videoMediaState);
				}
			}
		});
	}

	protected void onCallRemoteVideoOffer(final AbstractSipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallRemoteVideoOffer:%s ", call));
		executor().post(new Runnable() {
			public void run() {
				for (SipControllerListener listener : listeners) {
					listener.onCallRemoteVideoOffer(call);
				}
			}
		});
	}

	protected void onCallDtmf(final AbstractSipCall call, final String digits) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallDTFM:%s digits:%s", call, digits));
		executor().post(new Runnable() {
			public void run() {
				for (SipControllerListener listener : listeners) {
					listener.onCallDTMF(call, digits);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread, not posted. handleSetActiveCall calls it once the field is
	 * updated.
	 */
	protected void onActiveCallChanged(AbstractSipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager onActiveCallChanged:%s", call));
		for (SipControllerListener listener : listeners) {
			listener.onActiveCallChanged(call);
		}
	}

	protected void onCallTransferred(SipCall call, SipUri uri) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallTransferred:%s uri:%s", call, uri));
		for (SipControllerListener listener : listeners) {
			listener.onCallTransfer(call, uri);
		}
	}

	protected void onCallTransferredTo(SipCall call1, SipCall call2) {
		LogFacade.debug(String.format("AbstractSipCallsManager onCallTransferred:%s call2:%s", call1, call2));
		for (SipControllerListener listener : listeners) {
			listener.onCallTransfer(call1, call2);
		}
	}

	protected void onConferenceStart(Conference conference) {
		LogFacade.debug(String.format("AbstractSipCallsManager onConferenceStart:%s", conference));
		for (SipControllerListener listener : listeners) {
			listener.onConferenceStart(conference);
		}
	}

	protected void onConferenceEnd(Conference conference) {
		LogFacade.debug(String.format("AbstractSipCallsManager onConferenceEnd:%s", conference));
		for (SipControllerListener listener : listeners) {
			listener.onConferenceEnd(conference);
		}
	}

	/**
	 * The limit that isMaximumCallsCountReached checks when a call with a new uri is added.
	 */
	protected abstract int getMaxCalls();

	/**
	 * Returns null instead of throwing, both when a GSM call blocks dialing and when createCall
	 * fails.
	 */
	private AbstractSipCall createCallIfAllowed(SipUri uri, boolean asVideo) {
		AbstractSipCall call = null;
		try {
			LogFacade.debug(String.format("AbstractSipCallsManager: create call: %s", uri.getUriStringWithScheme()));

			if (isGsmCallInProgress()) {
				LogFacade.warning("AbstractSipCallsManager: call create failed, GSM call in progress");
				return call;
			}

			// Direction 1 marks every call placed here (incoming calls get 0).
			call = createCall(uri, 1, asVideo);
		} catch (Exception exc) {
			call = null;
			LogFacade.warning("AbstractSipCallsManager: create call error: " + exc);
		}
		return call;
	}

	/**
	 * The status value that placeCall returns on failure; handleMakeCall uses it to detect and
	 * report errors.
	 */
	protected abstract int getErrorStatus();

	/**
	 * Returns the status from placeCall. If placeCall throws, it returns getErrorStatus and ends
	 * the call. The new call is made active in a later posted step only when placing did not fail.
	 */
	protected int handleMakeCall(final SipCall call) {
		int status = 0;
		try {
			LogFacade.debug(String.format("AbstractSipCallsManager: handleMakeCall: %s", call.getSipUri()
					.getUriStringWithScheme()));
			status = placeCall(call);
			boolean placeCallFailed = status == getErrorStatus();
			if (!placeCallFailed) {
				callExecutor.post(new Runnable() {
					
					@Override
					public void run() {
						handleSetActiveCall(call);
					}
				});
			}
		} catch (Exception exc) {
			LogFacade.warning("AbstractSipCallsManager make call error: " + exc);
			status = getErrorStatus();
			// The second catch logs the outer exception, not the one from handleEndCall.
			try {
				handleEndCall(call);
			} catch (Exception e) {
				LogFacade.warning("AbstractSipCallsManager end call error: " + exc);
			}
		}
		return status;
	}

	/**
	 * Returns a status that handleMakeCall compares with getErrorStatus.
	 */
	protected abstract int placeCall(SipCall call) throws SipCallException;

	/**
	 * Errors from doEndCall are logged, not raised, so callers such as endAllCalls carry on
	 * through the rest of their loop.
	 */
	protected void handleEndCall(SipCall call) {
		LogFacade.debug("AbstractSipCallsManager handleEndCall: " + call);
		try {
			doEndCall(call);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager end call error: " + e);
		}
	}

	/**
	 * Holds one target state and writes it with setState. The call must be an AbstractSipCall, or
	 * the cast fails and handleCallStateChange logs the error.
	 */
	protected static class StateChangeCommand implements CallStateHandler {

		private int state;

		public StateChangeCommand(int toState) {
			state = toState;
		}

		@Override
		public void handle(SipCall c) {
			LogFacade.verbose(String.format("AbstractSipCallsManager: handleStateChange call:%s state=%s", c,
					AbstractSipCall.stateName(state)));
			((AbstractSipCall) c).setState(state);
		}

	}

	/**
	 * If doAcceptCall fails, a change to state 5 is posted. Ringing, vibration and dialing are
	 * stopped whether or not the accept succeeds.
	 */
	protected void handleAcceptCall(SipCall call, boolean asVideo) {
		LogFacade.debug("AbstractSipCallsManager handleAcceptCall: " + call);
		try {
			doAcceptCall(call, asVideo);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager handleAcceptCall error: " + e);
			handleCallStateChange(call.getCallId(), new StateChangeCommand(5));
		}
		// VideoIntegration
		try {
			VideoController sipVideoController = getSipManager().getVideoController();
			sipVideoController.stopRinging(call);
			sipVideoController.stopVibration(call);
			sipVideoController.stopDialing(call);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager handleAcceptCall: SipManager is null", e);
		}
	}

	/**
	 * Unholding is refused while a GSM call is active, but holding is always attempted. Errors
	 * from doSetCallHold are logged.
	 */
	protected void handleSetCallHold(SipCall call, boolean onHold) {
		LogFacade.debug(String.format("AbstractSipCallsManager - handleSetCallHold hold: %b call: %s", onHold, call));

		if (!onHold && isGsmCallInProgress()) {
			LogFacade
					.warning("AbstractSipCallsManager Unholding calls while gsm call is in progress is blocked!");
			return;
		}

		try {
			doSetCallHold(call, onHold);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager set call hold error: " + e);
		}
	}

	/**
	 * Any TelephonyManager state other than CALL_STATE_IDLE counts, so both ringing and off-hook
	 * return true.
	 */
	private boolean isGsmCallInProgress() {
		if (getGsmCallState() != TelephonyManager.CALL_STATE_IDLE) {
			return true;
		}
		return false;
	}

	/**
	 * Errors are logged and not raised, so the caller is not told about a failed send.
	 */
	protected void handleSendDtmf(SipCall call, String dtmf) {
		LogFacade.debug(String.format("AbstractSipCallsManager - handleSendDTFM digits: %s call: %s", dtmf, call));
		try {
			doSendDtmf(call, dtmf);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager send dtmf error: " + e);
		}
	}

	protected void handleSetCallVideo(SipCall call) {
		LogFacade.debug(String.format("AbstractSipCallsManager - handleSetCallVideo call: %s", call));
		try {
			doSetCallVideo(call);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager set video error: " + e);
		}
	}

	/**
	 * Listeners hear onCallTransfer only if doTransferCall returns without throwing.
	 */
	protected void handleTransferCall(SipCall call, SipUri uri) {
		LogFacade.debug(String.format("AbstractSipCallsManager - handleTransferCall uri: %s call: %s", uri, call));
		executor().checkMainThread("handleTransferCall");
		try {
			doTransferCall(call, uri);
			onCallTransferred(call, uri);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager transfer call error: " + e);
		}
	}

	/**
	 * Logs with the transfer label. As with transfers, listeners are told only after doJoinCalls
	 * succeeds.
	 */
	protected void handleJoinCalls(SipCall call1, SipCall call2) {
		LogFacade.debug(String.format("AbstractSipCallsManager - handleTransferCall call1: %s call2: %s", call1, call2));
		executor().checkMainThread("handleTransferCall");
		try {
			doJoinCalls(call1, call2);
			onCallTransferredTo(call1, call2);
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager transfer call error: " + e);
		}
	}

	/**
	 * Posted work. It holds the active call while a GSM call is in progress and unholds it once
	 * the phone is idle. Nothing happens when no call is active.
	 */
	protected void notifyGsmCallStateChange() {
		try {
			callExecutor.post(new Runnable() {

				@Override
				public void run() {
					SipCall call = getActiveCall();

					if (call != null) {
						boolean onHold = isGsmCallInProgress();
						LogFacade.warning(String
								.format("SipCallsManager - phone state changed - gsm call in progress: %b", onHold));
						try {
							handleSetCallHold(call, onHold);
						} catch (Exception e) {
							LogFacade.warning("AbstractSipCallsManager error while setCallHold: " + call);
						}
					}

				}
			});
		} catch (Exception e) {
			LogFacade.warning("AbstractSipCallsManager notifyGsmCallStateChange error: " + e);
		}
	}

	/**
	 * Posted checks in order: an active GSM call, a call on the user's own uri, a replaceable call
	 * from the same user, then the call limit in addCall. Any refusal rejects the call; a call
	 * that passes becomes active and is announced.
	 */
	@Override
	public void handleIncomingCall(final AbstractSipCall call) throws SipControllerException {
		try {
			executor().post(new Runnable() {

				@Override
				public void run() {
					LogFacade.debug("AbstractSipCallsManager scheduling handle of incoming call: " + call);
					if (isGsmCallInProgress()) {
						LogFacade.warning("AbstractSipCallsManager - incoming call: GSM call in progress... rejecting");
						rejectCall(call);
						return;
					}

					if (isOwnUri(call.getSipUri())) {
						LogFacade.warning("AbstractSipCallsManager - incoming call: call on own uri... rejecting");
						rejectCall(call);
						return;
					}

					// When a call from the same user exists, that call is ended and cleaned up
					// before the new call is added. So the addCall check below sees no conflict
					// with that call's uri.
					if (call.canSwitchVideo()) {
						SipCall existingCall = findCallByUser(call.getSipUri());
						LogFacade.warning("AbstractSipCallsManager incoming call canReplaceExisting:true existing: "
								+ existingCall);

						if (existingCall != null) {
							handleEndedCall((AbstractSipCall) existingCall);
							executor().endCall(existingCall);
						}

					}

					// The listener is set only after addCall succeeds, unlike in createCall.
					try {
						addCall(call);
						call.setListener(callListener);
					} catch (SipControllerException e) {
						LogFacade
								.warning("AbstractSipCallsManager - incoming call could not be added... rejecting: "
										+ e);
						rejectCall(call);
						return;
					}

					handleSetActiveCall(call);
					notifyCallsChanged();
					onIncomingCall(call);
				}
			});
		} catch (Exception e) {
			throw new SipControllerException();
		}
	}

	/**
	 * Returns false when there is no registration; otherwise it compares the uri with the
	 * registered user and domain.
	 */
	private boolean isOwnUri(Uri uri) {
		SipRegistration registration = VippieApplication.getSipManager().getRegistration();
		return registration != null && uri.equals(new SipUri(registration.user, registration.domain));
	}

	/**
	 * Posted so the listener gets the list and active call as they stand after any work already
	 * queued.
	 */
	@Override
	public void syncListener(final SipControllerListener listener) throws SipControllerException {
		try {
			executor().post(new Runnable() {
				
				@Override
				public void run() {
					sendCallsToListener(listener);
				}
			});
		} catch (Exception e) {
			throw new SipControllerException(e);
		}
	}

	/**
	 * Listeners get an array copy, so they never hold the live list.
	 */
	protected void notifyCallsChanged() {
		LogFacade.debug("AbstractSipCallsManager notifying that calls have changed");
		executor().checkMainThread("notifyOnCallsChanged");
		SipCall[] callArray = new SipCall[calls.size()];
		calls.toArray(callArray);
		for (SipControllerListener listener : listeners) {
			listener.onCalls(callArray, activeCall);
		}
	}

	private void sendCallsToListener(SipControllerListener listener) {
		executor().checkMainThread("notifyOnCallsChanged");
		SipCall[] callArray = new SipCall[calls.size()];
		calls.toArray(callArray);
		listener.onCalls(callArray, activeCall);
	}

	/**
	 * Searches listed calls and one level into conferences, comparing member ids. A conference's
	 * own id is never compared. Returns the first match, or null.
	 */
	protected SipCall findCallById(int callId) {
		for (AbstractSipCall call : getCalls()) {
			if (call instanceof Conference) {
				Conference conference = (Conference) call;
				int size = conference.size();
				for (int i = 0; i < size; i++) {
					SipCall c = conference.getCall(i);
					if (c.getCallId() == callId) {
						return c;
					}
				}
			} else {
				if (call.getCallId() == callId) {
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * The id is looked up when the posted work runs, so a call removed in the meantime is logged
	 * as not found. Listeners get onCalls in every case.
	 */
	protected void handleCallStateChange(final int callId, final CallStateHandler handler) {
		executor().post(new Runnable() {

			@Override
			public void run() {
				SipCall call = findCallById(callId);
				if (call != null) {
					try {
						handler.handle(call);
					} catch (Exception e) {
						LogFacade.error(String.format("AbstractSipCallsManager call state change handling error:%s handler:%s", e,
								handler));
					}
				} else {
					LogFacade.warning(String.format("AbstractSipCallsManager call state change handling error: call with id:%d not found", callId));
				}
				notifyCallsChanged();
			}
		});
	}

	/**
	 * A TelephonyManager call state; any value other than CALL_STATE_IDLE blocks new calls and
	 * unholding.
	 */
	protected abstract int getGsmCallState();

	/**
	 * Used for incoming calls that handleIncomingCall refuses. Such calls have no listener set and
	 * are not in calls.
	 */
	protected abstract void rejectCall(SipCall call);

	protected abstract void doAcceptCall(SipCall call, boolean asVideo) throws SipCallException;

	protected abstract void doEndCall(SipCall call) throws SipCallException;

	protected abstract void doSetCallHold(SipCall call, boolean onHold) throws SipCallException;

	protected abstract void doSetCallVideo(SipCall call) throws SipCallException;

	protected abstract void doSendDtmf(SipCall call, String dtmf) throws SipCallException;

	protected abstract void doTransferCall(SipCall call, SipUri uri) throws SipCallException;

	protected abstract void doJoinCalls(SipCall call1, SipCall call2) throws SipCallException;

	/**
	 * Called first on every state change, before the state-specific hooks, on the thread that
	 * reports the change.
	 */
	protected abstract void onCallStateChanged(SipCall call, int oldState, int newState);

}
