/*
 * Stand-in for Google Analytics v3's Log: passes warnings on to the app's LogFacade.
 */
package com.google.analytics.tracking.android;

import com.jalvatra.util.LogFacade;

public class Log {

	public static void w(String message) {
		LogFacade.warning(message);
	}
}
