/*
 * Contract for a call-log store. Calls are added either from a SipUri with direction, duration and
 * date, or as a ready entry. They are queried by number, number prefix, display name, type or type
 * plus number, and deleted by the same keys. Registered listeners receive onCallLogChanged.
 */
package com.jalvatra.callslog;

import com.jalvatra.sip.SipUri;

import java.util.Date;

public interface CallsLogStore {
	public interface CallLogListener {
		void onCallLogChanged();
	}
	
	public void addListener(CallLogListener listener);
	public void removeListener(CallLogListener listener);
	void addCall(SipUri number, int direction, int duration, Date date);
	
	CallsLogEntry[] getCallsByNumber(String number);
	CallsLogEntry[] getCallsByType(int type);
	CallsLogEntry[] getCallsByTypeAndNumber(int type, String number);
	CallsLogEntry[] getAllCalls();
	CallsLogEntry[] getCallsByDisplayName(String name);
	CallsLogEntry[] getCallsByNumberPrefix(String number);
	
	void addEntry(CallsLogEntry entry);
	
	void deleteByNumber(String number);
	void deleteByType(int type);
	void deleteByTypeAndNumber(int type, String number);
	void deleteAll();
	void deleteEntry(CallsLogEntry entry);
}
