/*
 * Models a conference as an AbstractSipCall that groups member calls. addCall takes in a plain
 * call, or moves over the members of another conference, and links each one to this object.
 * removeCall unlinks a member and makes the first remaining member the active call. Mute and DTMF
 * are sent to every member; member failures are logged, and one SipCallException is thrown after
 * all members have been tried. Accept and transfer always throw, while hold, resume and the
 * status-icon methods do nothing. getSipUri returns one fixed SipUri shared by all conferences.
 */
package com.jalvatra.sip;

import com.jalvatra.media.audio.callstatus.CallStatusIcons;
import com.jalvatra.util.LogFacade;

import java.util.LinkedList;
import java.util.List;

public class Conference extends AbstractSipCall {
	private static final SipUri CONFERENCE_URI = new SipUri("Conference", "");

	/**
	 * The order matters, because removeCall makes index 0 the new active call.
	 */
	private List< AbstractSipCall> calls;
	private AbstractSipCall activeCall;
	
	public Conference() {
		super(2);
		setState(4);
		setMediaState(1);
		calls = new LinkedList<AbstractSipCall>();
	}
	
	@Override
	public boolean wasConfirmed() {
		return true;
	}
	
	@Override
	public void setMuted(boolean mute) throws SipCallException {
		boolean err = false;
		
		for (AbstractSipCall call : calls) {
			try {
				call.setMuted(mute);
			} catch (SipCallException ex) {
				err = true;
				LogFacade.error(ex);
			}	
		}
		// The conference's own mute state follows the request even when some members failed; the
		// exception comes only afterward.
		super.setMuted(mute);
		if (err) {
			throw new SipCallException();
		}
	}
	
	@Override
	public void sendDtmf(String code) throws SipCallException {
		boolean err = false;
		for (AbstractSipCall call : calls) {
			try {
				call.sendDtmf(code);
			} catch (SipCallException ex) {
				err = true;
				LogFacade.error(ex);
			}	
		}
		// Unlike setMuted, there is no super call here; only the members send the digits.
		if (err) {
			throw new SipCallException();
		}
	}
	
	@Override
	protected void setInConference(boolean state) {
	}

	@Override
	protected void notifyStateChanged(int oldstate, int newstate) {
		// state 4 is not propagated for a conference
		if (newstate == 4) {
			return;
		}
		super.notifyStateChanged(oldstate, newstate);
	}

	@Override
	public com.jalvatra.sip.SipUri getSipUri() {
		return getConferenceUri();
	}

	@Override
	public void accept(boolean enabled)
			throws SipCallException {
		throw new SipCallException();
		
	}

	@Override
	public void hangUp() {
		// Iterates over a copy so changes to calls during hangUp() do not break the loop. Member
		// failures are logged and state 5 is still set.
		for (AbstractSipCall call : calls.toArray(new AbstractSipCall[] {})) {
			try {
				call.hangUp();
			} catch (SipCallException ex) {
				LogFacade.error(ex);
			}
		}
		setState(5);
	}
	

	@Override
	public void hold() {
	}

	@Override
	public void resume() {
		
	}

	@Override
	public String describe() {
		// Returns one member's toString per line, each ending in a newline; an empty conference
		// gives "".
		String result = "";
		for (AbstractSipCall call : calls) {
			result += call.toString()+"\n";
		}
		return result;
	}

	@Override
	public void transfer(com.jalvatra.sip.SipUri remoteUri)
			throws SipCallException {
		throw new SipCallException();
		
	}

	@Override
	public boolean isVideoCapable() {
		return false;
	}

	@Override
	public boolean isVideoCall() {
		return false;
	}

	@Override
	public void updateStatusIcons(CallStatusIcons icons) {
	}

	@Override
	public boolean isRingingFlag() {
		return false;
	}

	@Override
	public void refreshStatusIcons(CallStatusIcons icons) {
	}
	
	protected SipUri getConferenceUri(){
		return CONFERENCE_URI;
	}
	
	/**
	 * Another conference is merged: its members move here, its list is emptied and it
	 * is set to state 5. Any other call joins and is put on hold.
	 */
	protected void addCall(AbstractSipCall call) {
		if (call.isConference()) {
			// The merged members are relinked to this conference before the source list is
			// cleared, so each member belongs to only one list.
			for (AbstractSipCall tmp : ((Conference)call).calls) {
				calls.add(tmp);
				tmp.setLinkedCall(this);
			}
			((Conference)call).calls.clear();
			// The emptied conference gets the same state 5 that hangUp sets.
			call.setState(5);
			return;
		}
		
		calls.add(call);
		call.setLinkedCall(this);
		try {
			call.setInConference(true);
		} catch (SipCallException ex) {
			LogFacade.error(ex);
		}
	}
	
	protected void removeCall(AbstractSipCall call) {
		calls.remove(call);
		call.setLinkedCall((AbstractSipCall) null);
		try {
			// Ended calls are not told to leave the conference; they are only unlinked.
			if (!call.isEnded()) {
				call.setInConference(false);
			}
		} catch (SipCallException ex) {
			LogFacade.error(ex);
		}
		// For example, removing A from [A, B] makes B active, and removing the last member leaves
		// no active call.
		if (size() == 0) {
			activeCall = null;
		} else {
			setActiveCall(getCall(0));
		}
	}
	
	public int size() {
		return calls.size();
	}
	
	public AbstractSipCall getCall(int id) {
		// LinkedList.get throws IndexOutOfBoundsException when id is outside 0 to size() - 1.
		return calls.get(id);
	}
	
	protected List<AbstractSipCall> getCalls() {
		// Returns the live list, not a copy, so changes made by callers change the membership.
		return calls;
	}
	
	protected void setActiveCall(AbstractSipCall call) {
		activeCall = call;
	}
	
	protected AbstractSipCall getActiveCall() {
		return activeCall;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append("Conference");
		sb.append(" state: ");
		sb.append(stateName(getState()));
		sb.append(" calls: ");
		for (AbstractSipCall call : calls) {
			sb.append(call).append("|");
		}
		return sb.toString();
	}
}
