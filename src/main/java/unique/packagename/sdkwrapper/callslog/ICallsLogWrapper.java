package unique.packagename.sdkwrapper.callslog;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.sip.SipUri;

import java.util.Date;

/**
 * Wrapper for a calls log jobs
 * 
 */
public interface ICallsLogWrapper {

	/**
	 * Add listener to Call Log watching
	 * 
	 * @param listener
	 */
	public abstract void registerListener(IOnCallLogChangedListener listener);

	/**
	 * Remove Listener from Call Log watching
	 * 
	 * @param listener
	 */
	public abstract void unregisterListener(IOnCallLogChangedListener listener);

	/**
	 * Adds a new call history entry
	 * 
	 * @param uri
	 * @param type
	 * @param duration
	 * @param startTime
	 */
	public abstract void add(SipUri uri, int type, int duration,
			Date startTime);

	/**
	 * Fetch Calls by phone number
	 * 
	 * @param number
	 * @return collection of CallsLogEntry(s)
	 */
	public abstract CallsLogEntry[] fetch(String number);

	/**
	 * Search call history by Call Type Id
	 * 
	 * @param type
	 * @return
	 */
	public abstract CallsLogEntry[] fetch(int type);

	/**
	 * Fetch history for number and type
	 * 
	 * @param type
	 * @param number
	 * @return
	 */
	public abstract CallsLogEntry[] fetch(int type, String number);

	/**
	 * Gets all history records
	 * 
	 * @return
	 */
	public abstract CallsLogEntry[] fetch();

	/**
	 * Gets incoming history records for number
	 * 
	 * @param number
	 * @return
	 */
	public abstract CallsLogEntry[] fetchIncomingByNumber(String number);

	/**
	 * Gets outgoing history records for number
	 * 
	 * @param number
	 * @return
	 */
	public abstract CallsLogEntry[] fetchOutgoingByNumber(String number);

	/**
	 * Deletes given entry from Call History
	 * 
	 * @param entry
	 */
	public abstract void remove(CallsLogEntry entry);

	/**
	 * Removes Call History entries by phone number
	 * 
	 * @param numbers
	 */
	public abstract void remove(String numbers);

	/**
	 * Removes Call History records by Call Type Id
	 * 
	 * @param type
	 */
	public abstract void remove(int type);

	/**
	 * Removes Call History records by Call Type Id and number
	 * 
	 * @param type
	 * @param number
	 */
	public abstract void remove(int type, String number);

	/**
	 * Responsible for removing all entries from CallsLog
	 */
	public abstract void remove();

	/**
	 * Deletes all repetitive entries ie. calledParty.name, calledParty.number
	 * and type that are equal, by passing reference to most recent CallsLogEntry
	 * 
	 * @param entry
	 */
	public abstract void removeGroup(CallsLogEntry entry);

}
