/*
 * Contract for a log sink: write a line, read logs back through a handler, flush and close.
 */
package com.jalvatra.logging;

public interface LogStorage {
	void log(long time, int level, String tag, String message);
	void readLogs(LogStreamHandler handler);
	void flush();
	void close();
}
