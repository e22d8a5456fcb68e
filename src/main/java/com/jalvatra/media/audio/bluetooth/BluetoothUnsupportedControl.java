package com.jalvatra.media.audio.bluetooth;

/**
 * Used below API level 8, where Bluetooth SCO audio is not available: never connected, every
 * other call does nothing.
 */
public class BluetoothUnsupportedControl implements BluetoothControl {
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setScoEnabled(boolean enable) {
	}

	@Override
	public void setListener(BluetoothListener listener) {
	}
}
