/*
 * Callbacks for readLogs: onStream receives the joined log stream, and onError receives the
 * failure.
 */
package com.jalvatra.logging;

import java.io.InputStream;

public interface LogStreamHandler {
	void onStream(LogStorage source, InputStream logFileStream);
	void onError(LogStorage source, Exception error);
}
