/*
 * Operations BluetoothController forwards, letting it swap device and unsupported implementations.
 */
package com.jalvatra.media.audio.bluetooth;

public interface BluetoothControl {
	void start();
	void stop();
	boolean isConnected();
	void setScoEnabled(boolean enable);
	void setListener(BluetoothListener listener);

}
