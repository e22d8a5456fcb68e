/*
 * LogStorage that ignores every call; its readLogs never invokes the handler.
 */
package com.jalvatra.logging;

public class NullLogStorage implements LogStorage {
	
	public void log(long time, int level, String tag, String message) {}
	public void flush() {}
	public void readLogs(LogStreamHandler handler) {}
	public void close() {}

}
