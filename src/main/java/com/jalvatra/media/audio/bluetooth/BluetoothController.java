/*
 * Chooses a Bluetooth implementation once, at construction, based on the platform API level, and
 * forwards every call to it. isSupported answers the same API-level question statically, without
 * needing an instance.
 */
package com.jalvatra.media.audio.bluetooth;

import android.content.Context;
import android.os.Build;

import com.jalvatra.util.LogFacade;

public class BluetoothController {
	private BluetoothControl device;

	public BluetoothController(Context context) {
		this.device = createDevice(context);
	}

	public void start() {
		device.start();
	}
	
	public void stop() {
		device.stop();
	}
	
	private BluetoothControl createDevice(Context context) {
		// For example, on API level 7 this returns BluetoothUnsupportedControl, and on level 8 or
		// higher it returns the AudioManager-based device.
		if (getSdkVersion() >= 8) {
			return new BluetoothAudioDevice(context);
		} else {
			return new BluetoothUnsupportedControl();
		}
	}

	private static int getSdkVersion() {
		// Build.VERSION.SDK is a string, so it is parsed here; a non-numeric value would throw
		// NumberFormatException.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	private static boolean isBluetoothSupported() {
		if (getSdkVersion() >= 8) {
			return true;
		}
		return false;
	}

	static public synchronized boolean isSupported() {
		LogFacade.verbose("Bluetooth checking if bluetooth is supported...");
		if (!isBluetoothSupported()) {
			LogFacade.verbose("Bluetooth not supported in current api level");
			return false;
		}

		LogFacade.verbose("Bluetooth is supported");

		return true;
	}
	
	public boolean isConnected() {
		return device.isConnected();
	}
	
	public void setScoEnabled(boolean enable) {
		device.setScoEnabled(enable);
	}

	public void setListener(BluetoothListener listener) {
		device.setListener(listener);
	}
}
