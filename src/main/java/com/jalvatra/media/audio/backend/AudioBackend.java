package com.jalvatra.media.audio.backend;

import android.content.Context;

/**
 * Engine-independent hooks the app uses to configure an audio backend.
 */
public interface AudioBackend {
	public void setContext(Context context);
	/* Sets network type currently used in internet connection */
	public void setInternetConnectionInfo(boolean isWifi);
}
