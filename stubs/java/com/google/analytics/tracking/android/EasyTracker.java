/*
 * Stand-in for Google Analytics v3's EasyTracker: keeps the fields set on it and logs each hit
 * instead of sending it to a tracking service.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import com.jalvatra.util.LogFacade;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private final Map<String, String> fields = new HashMap<String, String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/**
	 * The value stays on the tracker and goes with every later hit.
	 */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		LogFacade.verbose("Analytics hit (not sent): " + all);
	}
}
