/*
 * Declares five logging levels, verbose, debug, info, warning and error, whose overloads take a
 * message, a throwable, or both.
 */
package com.jalvatra.util;

/* Interface for debug messages*/
public interface Logger {
	void verbose(String message);
	void verbose(Throwable th);
	
	void debug(String message);
	void debug(String message, Throwable th);
	
	void info(String message);
	void info(String message, Throwable th);
	
	void warning(String message);
	void warning(Throwable th);
	void warning(String message, Throwable th);
	
	void error(String message);
	void error(Throwable th);
	void error(String message, Throwable th);
}
