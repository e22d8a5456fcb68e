package com.jalvatra.sip;

import com.jalvatra.util.LogFacade;

import java.util.LinkedList;
import java.util.List;

/**
 * Message Waiting indicator parser.
 * 
 */
public class MessageWaitingIndicator implements ConferenceController {
	private List<ConferenceListener> listeners = new LinkedList<ConferenceListener>();
	
	private boolean mMessagesWaiting;
	private int mVoiceMessagesNew;
	private int mVoiceMessagesOld;
	private boolean mVoiceMessagesChanged;
	private boolean notified;
	
	@Override
	public void addListener(ConferenceListener listener) {
		listeners.add(listener);
		// A new listener gets onConferenceReady() at once only when new voice messages exist; otherwise
		// it waits for onManagerSet().
		if (mVoiceMessagesNew > 0) {
			listener.onConferenceReady(this);
		}
	}
	
	@Override
	public void removeListener(ConferenceListener listener) {
		// onConferenceEnded() is called even for a listener that was never added.
		listeners.remove(listener);
		if (listener != null) {
			listener.onConferenceEnded();
		}
	}
	
	protected void onManagerSet(ISipManager sipManager) {
		for(ConferenceListener l : listeners) {
			l.onConferenceReady(this);
		}
	}

	protected void onManagerCleared() {
		for(ConferenceListener l : listeners) {
			l.onConferenceEnded();
		}
		
		// Counts are reset only after listeners have been detached.
		reset();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
	
	protected void reset() {
		mMessagesWaiting = false;
		mVoiceMessagesNew = 0;
		mVoiceMessagesOld = 0;
		mVoiceMessagesChanged = false;
		notified = false;
	}
	
	/**
	 * Parse Message Waiting Indicator string. Notify registered listeners.
	 * 
	 * @param notify String containing MWI
	 */
	protected int parseWaiting(String notify) {
		
		parseMessages(notify);
		
		LogFacade.debug(new StringBuilder()
			.append("MWI: mMessagesWaiting=")
			.append(mMessagesWaiting)
			.append(" mVoiceMessagesNew=")
			.append(mVoiceMessagesNew)
			.append(" mVoiceMessagesOld=")
			.append(mVoiceMessagesOld)
			.toString());
		
		// Returns the new-message count only when this body changed it; otherwise returns 0, even
		// if new messages remain. Example: "Messages-Waiting: yes\nVoice-Message: 2/8" returns 2
		// the first time and 0 on repeat.
		if (mVoiceMessagesChanged) {
			LogFacade.verbose("MWI: VoiceMessagesChanged");
			
			notified = false;
			
			for (ConferenceListener l : this.listeners) {
				l.onStateChanged(mVoiceMessagesNew, mVoiceMessagesOld);
			}
			return mVoiceMessagesNew;
		}
		
		return 0;
	}
	
	/**
	 * Parse message waiting info.
	 * 
	 * @param body String containing Message Waiting Indicator
	 */
	private void parseMessages(String body) {
		if (body == null) {
			return;
		}
		
		boolean hasVoiceMessages = false;
		// Uppercasing makes the keys and "YES" case-insensitive. A '\r' left by splitting on '\n'
		// is removed later by trim().
		String[] lines = body.toUpperCase(java.util.Locale.ROOT).split("\n");
		for (String line : lines) {
			
			int index = -1;
			
			// The key may appear anywhere in the line. Messages-Waiting is checked before
			// Voice-Message.
			index = line.indexOf("MESSAGES-WAITING:".toUpperCase());
			if (index >= 0) {
				mMessagesWaiting = parseMessagesWaiting(index, line);
				continue;
			}
			
			index = line.indexOf("VOICE-MESSAGE:".toUpperCase());
			if (index >= 0) {
				hasVoiceMessages = parseVoiceMessage(index, line);
				continue;
			}
		}
		
		// A change is reported whenever the new count differs, whether waiting is YES or NO. If a body has
		// no Messages-Waiting line, the value from an earlier body is kept.
		mVoiceMessagesChanged = hasVoiceMessages;
	}
	
	/**
	 * Parse message waiting info.
	 * Parse {@code MESSAGES-WAITING:  yes | no }
	 * 
	 * @param index Position of the beginning of parsed string in entire message
	 * @param line String containing Message Waiting Indicator
	 */
	private boolean parseMessagesWaiting(int index, String line) {
		final String MESSAGES_WAITING = "MESSAGES-WAITING:";
		
		String entry = line.substring(index + MESSAGES_WAITING.length()).trim();
		if (entry.equals("YES")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Parse message waiting info.
	 * Parse {@code VOICE-MESSAGE:  newMsgs/oldMsgs [newUrgentMsgs/oldUrgentMsgs] }
	 * 
	 * @param index Position of the beginning of parsed string in entire message
	 * @param line String containing Message Waiting Indicator
	 */
	private boolean parseVoiceMessage(int index, String line) {
		boolean changed = false;
		
		final String VOICE_MESSAGE = "VOICE-MESSAGE:";
		
		String entry = line.substring(index + VOICE_MESSAGE.length()).trim();
		// Example: "2/8 (0/0)" gives values[0] "2/8", so new is 2 and old is 8. Urgent counts are
		// ignored.
		String[] values = entry.split(" ");
		
		//message count is mandatory ([new]/[old]), but urgent not
		try {
			String[] arr = values[0].split("/");
			
			int voiceMessagesNew = Integer.parseInt(arr[0]);
			// The old count updates every time but never counts as a change; only a different new
			// count does.
			mVoiceMessagesOld = Integer.parseInt(arr[1]);
			
			if (voiceMessagesNew != mVoiceMessagesNew) {
				changed = true;
				mVoiceMessagesNew = voiceMessagesNew;
			}
			
			if (values.length <= 1) {
				return changed;
			}
			
		} catch (Exception ex) {
			// A malformed count (no "/" or not a number) is logged and treated as unchanged. The
			// new count is not updated if the old count fails to parse.
			LogFacade.error(ex);
		}
		
		return changed;
	}
}
