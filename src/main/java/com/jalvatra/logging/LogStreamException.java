/*
 * Checked exception for failures while opening a log stream, carrying the cause.
 */
package com.jalvatra.logging;

public class LogStreamException extends Exception {
	public LogStreamException() {
		super();		
	}
	
	public LogStreamException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
