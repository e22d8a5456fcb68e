package com.jalvatra.media.audio.bluetooth;

/**
 * Told when Bluetooth SCO audio connects or disconnects.
 */
public interface BluetoothListener {
	void onConnectionChanged(boolean connected);
}
