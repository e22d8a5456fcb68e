/*
 * Exposes the application's calls log store through ICallsLogWrapper. Change listeners are wrapped
 * in store listeners that forward onCallLogChanged. A map keeps each pair so that unregistering
 * removes the same wrapper object from the store. Every other method fetches the store anew,
 * passes its arguments straight through and returns the store's arrays unchanged.
 */
package unique.packagename.sdkwrapper.callslog;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.callslog.CallsLogStore;
import com.jalvatra.sip.SipUri;

import java.util.Date;
import java.util.HashMap;

import unique.packagename.VippieApplication;

public class CallsLogWrapper implements ICallsLogWrapper {
	/**
	 * Maps each caller listener to its forwarding wrapper. Registering the same listener again
	 * replaces the entry, so only the latest wrapper can be unregistered.
	 */
	private HashMap<IOnCallLogChangedListener, CallsLogStore.CallLogListener> listenerMap = new HashMap<IOnCallLogChangedListener, CallsLogStore.CallLogListener>();

	@Override
	public void registerListener(final IOnCallLogChangedListener listener) {
		CallsLogStore.CallLogListener callLogListener = new CallsLogStore.CallLogListener() {

			@Override
			public void onCallLogChanged() {
				listener.onCallLogChanged();
			}
		};

		listenerMap.put(listener, callLogListener);

		VippieApplication.getCallsLogStore()
				.addListener(callLogListener);

	}

	@Override
	public void unregisterListener(IOnCallLogChangedListener listener) {
		CallsLogStore.CallLogListener callLogListener = listenerMap.get(listener);
		// A listener that is unknown or already removed finds null and is ignored.
		if (callLogListener != null) {
			VippieApplication.getCallsLogStore()
					.removeListener(callLogListener);
			listenerMap.remove(listener);
		}

	}

	@Override
	public void add(SipUri uri, int type, int duration, Date date) {
		VippieApplication.getCallsLogStore()
				.addCall(uri, type, duration, date);

	}

	@Override
	public CallsLogEntry[] fetch(String number) {
		return VippieApplication.getCallsLogStore()
				.getCallsByNumber(number);
	}

	@Override
	public CallsLogEntry[] fetch(int type) {
		return VippieApplication.getCallsLogStore()
				.getCallsByType(type);
	}

	@Override
	public CallsLogEntry[] fetch(int type, String number) {
		return VippieApplication.getCallsLogStore()
				.getCallsByTypeAndNumber(type, number);
	}

	@Override
	public CallsLogEntry[] fetch() {
		return VippieApplication.getCallsLogStore()
				.getAllCalls();
	}

	@Override
	public CallsLogEntry[] fetchIncomingByNumber(String number) {
		return VippieApplication.getCallsLogStore()
				.getCallsByDisplayName(number);
	}

	@Override
	public CallsLogEntry[] fetchOutgoingByNumber(String number) {
		return VippieApplication.getCallsLogStore()
				.getCallsByNumberPrefix(number);
	}

	@Override
	public void remove(CallsLogEntry callsLogEntry) {
		VippieApplication.getCallsLogStore()
				.addEntry(callsLogEntry);

	}

	@Override
	public void remove(String numbers) {
		VippieApplication.getCallsLogStore()
				.deleteByNumber(numbers);
	}

	@Override
	public void remove(int type) {
		VippieApplication.getCallsLogStore()
				.deleteByType(type);

	}

	@Override
	public void remove(int type, String number) {
		VippieApplication.getCallsLogStore()
				.deleteByTypeAndNumber(type, number);
	}

	@Override
	public void remove() {
		VippieApplication.getCallsLogStore()
				.deleteAll();
	}

	@Override
	public void removeGroup(CallsLogEntry callsLogEntry) {
		VippieApplication.getCallsLogStore()
				.deleteEntry(callsLogEntry);
	}
}
