/*
 * Gives the app static logging calls that all forward to one shared Logger, which setLogger can
 * swap, and builds a combined report string in formatLogMessage.
 */
package com.jalvatra.util;

import unique.packagename.service.call.PJSIPManager;

/**
 * Static entry point that forwards every call to one replaceable Logger, an AndroidLogger unless
 * set.
 */
public final class LogFacade {
	private static Logger logger = new AndroidLogger();
	
	public static final void setLogger(Logger l)
	{
		// Passing null restores a fresh AndroidLogger without a storage sink, so the field is
		// never null.
		logger = (l == null) ? new AndroidLogger() : l;  
	}	
	
	public static final void verbose(String message) {
		logger.verbose(message);
	}

	public static final void verbose(Throwable th) {
		logger.verbose(th);
	}
	
	public static final void debug(String message) {
		logger.debug(message);
	}

	public static final void debug(String message, Throwable th) {
		logger.debug(message, th);
	}

	public static final void debug(Throwable th) {
		// Logger has no debug(Throwable), so the throwable's message serves as the text;
		// info(Throwable) below does the same.
		logger.debug(th.getMessage(), th);
	}

	public static final void info(String message) {
		logger.info(message);
	}

	public static final void info(String message, Throwable th) {
		logger.info(message, th);
	}

	public static final void info(Throwable th) {
		logger.info(th.getMessage(), th);
	}

	public static final void warning(String message) {
		logger.warning(message);
	}

	public static final void warning(Throwable th) {
		logger.warning(th);
	}

	public static final void warning(String message, Throwable th) {
		logger.warning(message, th);
	}

	public static final void error(String message) {
		logger.error(message);
	}

	public static final void error(Throwable th) {
		logger.error(th);
	}

	public static final void error(String message, Throwable th) {
		logger.error(message, th);
	}

    /**
     * Substitutes "empty" for a null tag and "null" for a null message, then concatenates "[tag]",
     * "[user agent]", the full stack trace of e and the message in that order with no separators
     * added, e.g. tag "SIP" gives a string starting "[SIP][".
     */
    public static String formatLogMessage(String tag, Throwable e, String message) {
        if(tag == null){
            tag = "empty";
        }

        if(message == null){
            message = "null";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("["+tag+"]");
        builder.append("["+ PJSIPManager.getUserAgent()+"]");
        builder.append(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
        builder.append(message);
        return builder.toString();

    }


}
