/*
 * Fixed-capacity batch of log entries whose LogEntry objects are reused across fills. obtain takes
 * a batch from a shared pool when one is present and otherwise allocates one. A pooled batch keeps
 * its own capacity, so the size argument applies only to new batches. Entries are written at
 * count, and isFull reports when count reaches the capacity.
 */
package com.jalvatra.logging;

import java.util.LinkedList;

import com.jalvatra.util.LogFacade;

public class LogEntryBatch {
	private static final LinkedList<LogEntryBatch> pool = new LinkedList<LogEntryBatch>();
	
	private LogEntry[] entries;
	private int count;
	
	
	public LogEntryBatch(int size) {
		entries = new LogEntry[size];
	}
	
	public static LogEntryBatch obtain(int size) {
		LogEntryBatch instance = null;
		instance = pollPooled();
		
		if(instance == null) {
			instance = new LogEntryBatch(size);
		}
		
		return instance;
	}
	
	public synchronized void addEntry(long time, int level, String tag, String message) {
		final LogEntry[] localEntries = entries;
		
		if(count < 0 || count >= entries.length) {
			LogFacade.warning(String.format("LogEntriesCollection invalid index: %d length: %d", count, entries.length));
		}
		
		// Entries are created on first use and overwritten when a batch is reused.
		LogEntry entry = localEntries[count];
		
		if(entry == null) {
			entry = new LogEntry();
			localEntries[count] = entry;
		}
		
		entry.time = time;
		entry.level = level;
		entry.tag = tag;
		entry.message = message;
	
		count++;
	}
	
	public synchronized boolean isFull() {
		return (count == entries.length);
	}
	
	private static LogEntryBatch pollPooled() {
		synchronized (pool) {
			return pool.poll();
		}
	}
}
