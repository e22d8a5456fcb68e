/*
 * Holds a formatter for timestamps running from year to milliseconds, with a colon before the
 * milliseconds, plus a Date instance.
 */
package com.jalvatra.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogTimestamp implements LogFormat {
	private final SimpleDateFormat dateFormat;
	private final Date date;
	
	public LogTimestamp() {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		date = new Date();
	}
	
}
