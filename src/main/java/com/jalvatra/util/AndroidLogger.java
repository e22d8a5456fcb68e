/*
 * Writes each message to the Android log under one fixed tag and also hands it to a LogStorage
 * sink with the current time in milliseconds and a numeric level. Each public method pairs the Log
 * call for its level with one of three private helpers, which differ only in how they turn the
 * message and throwable into the stored text.
 */
package com.jalvatra.util;

import android.util.Log;

import com.jalvatra.logging.LogStorage;
import com.jalvatra.logging.NullLogStorage;

public class AndroidLogger implements Logger {
	private static final String TAG = "Vippie";

	private LogStorage sink = new NullLogStorage();
	
	public AndroidLogger() {
		this(null);
	}
	
	public AndroidLogger(LogStorage ls) {
		// A null storage is replaced by a NullLogStorage, so the helpers can call sink.log without
		// a null check.
		this.sink = (ls == null) ? new NullLogStorage() : ls;	
	}

	@Override
	public void verbose(String message) {
		Log.v(TAG, message);
		logMessage(5, message);
	}

	@Override
	public void verbose(Throwable th) {
		// Logcat gets the throwable's message plus its stack trace, while storage gets only
		// th.toString().
		Log.v(TAG, th.getMessage(), th);
		logThrowable(5, th);
	}

	@Override
	public void debug(String message) {
		Log.d(TAG, message);
		logMessage(4, message);
	}

	@Override
	public void debug(String message, Throwable th) {
		Log.d(TAG, message, th);
		logMessageWithThrowable(4, message, th);
	}

	@Override
	public void info(String message) {
		Log.i(TAG, message);
		logMessage(3, message);
	}

	@Override
	public void info(String message, Throwable th) {
		Log.i(TAG, message, th);
		logMessageWithThrowable(3, message, th);
	}

	@Override
	public void warning(String message) {
		Log.w(TAG, message);
		logMessage(2, message);
	}

	@Override
	public void warning(Throwable th) {
		Log.w(TAG, th.getMessage(), th);
		logThrowable(2, th);
	}

	@Override
	public void warning(String message, Throwable th) {
		Log.w(TAG, message, th);
		logMessageWithThrowable(2, message, th);
	}

	@Override
	public void error(String message) {
		Log.e(TAG, message);
		logMessage(1, message);
	}

	@Override
	public void error(Throwable th) {
		Log.e(TAG, th.getMessage(), th);
		logThrowable(1, th);
	}

	@Override
	public void error(String message, Throwable th) {
		Log.e(TAG, message, th);
		logMessageWithThrowable(1, message, th);
	}

	// storage levels run from 5 (verbose) down to 1 (error)
	private void logMessage(int event, String message){
		sink.log(System.currentTimeMillis(),
				event, TAG, message);
	}
	
	/**
	 * Stores th.toString(), the class name followed by the message when there is one, without the
	 * stack trace.
	 */
	private void logThrowable(int event, Throwable th){
		sink.log(System.currentTimeMillis(),
				event, TAG, th.toString());
	}
	
	/**
	 * Joins text and throwable on one line, e.g. "Upload failed" with an IOException whose message
	 * is "timeout" gives "Upload failed e: java.io.IOException: timeout".
	 */
	private void logMessageWithThrowable(int event, String message, Throwable th){
		sink.log(System.currentTimeMillis(),
				event, TAG, 
				String.format("%s e: %s", message, th));
	}
}
