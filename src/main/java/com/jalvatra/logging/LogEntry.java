/*
 * Mutable record for one log line, reused in place by LogEntryBatch.
 */
package com.jalvatra.logging;

public class LogEntry {
	public long time;
	public int level;
	public String tag;
	public String message;
}
