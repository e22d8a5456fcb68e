/*
 * Routes call audio to a Bluetooth headset over the AudioManager SCO link and tracks whether that
 * link is up. start() must run before setScoEnabled, because it fetches the AudioManager and
 * registers the receiver for SCO state broadcasts; stop() unregisters the receiver. setScoEnabled
 * records the requested state at once, and later broadcasts overwrite it with the real state and
 * notify the listener. The connected flag is guarded by this object's monitor, which the receiver
 * also takes.
 */
package com.jalvatra.media.audio.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalvatra.util.LogFacade;

public class BluetoothAudioDevice implements BluetoothControl {
	private boolean connected;
	private AudioManager audioManager;
	private Context context;
	private BluetoothListener listener;

	public BluetoothAudioDevice(Context context) {
		this.context = context;
	}
	
	/**
	 * Until this runs, audioManager is null, so setScoEnabled throws inside its try and only logs
	 * a warning.
	 */
	public synchronized void start() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		registerScoReceiver();
	}

	public synchronized boolean isConnected() {
		return connected;
	}
	
	public synchronized void setScoEnabled(boolean scoEnable) {
		// A request matching the current flag does nothing. When enabling, SCO is marked on before
		// it is started; when disabling, it is stopped before being marked off.
		if (scoEnable != connected) {
			try {
				if (scoEnable) {
					LogFacade.debug("Bluetooth connecting...");
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				} else {
					LogFacade.debug("Bluetooth disconnecting...");
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}

				// Reached only if the AudioManager calls did not throw; on failure the flag keeps
				// its old value.
				setConnectedState(scoEnable);
			} catch (Exception exception) {
				LogFacade.warning("Bluetooth connect failed: " + exception);
			}
		}
	}
	
	public synchronized void stop() {
		LogFacade.debug("Bluetooth releasing...");
		
		// If the receiver was never registered, the failure is caught and logged, so stop() is
		// harmless to call more than once.
		unregisterScoReceiver();
		
		LogFacade.debug("Bluetooth released");
	}
	
	public void setListener(BluetoothListener listener) {
		this.listener = listener;
	}

	private synchronized void setConnectedState(boolean scoState) {
		connected = scoState;
		LogFacade.debug("Bluetooth connected:" + scoState);
	}
	
	private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
				// A missing extra yields -1, which logs as UNKNOWN and counts as disconnected. Any
				// value other than CONNECTED, for example DISCONNECTED or -1, leads to
				// handleScoConnected(false).
				int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				handleScoState(scoState);
				handleScoConnected(scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
			}
		}

		private void handleScoConnected(boolean scoState) {
			// Takes the outer object's monitor so this update is serialized with the synchronized
			// methods. The listener is notified after the lock is released.
			synchronized (BluetoothAudioDevice.this) {
				setConnectedState(scoState);
				// For every state other than connected, SCO is stopped explicitly.
				if (scoState == false) {
					audioManager.stopBluetoothSco();
				}
			}

			notifyListener(scoState);
		}

		private void handleScoState(int scoState) {
			switch (scoState) {
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				LogFacade.info("Bluetooth state changed : CONNECTED");
				break;

			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				LogFacade.error("Bluetooth state changed : DISCONNECTED");
				break;

			default:
				LogFacade.info("Bluetooth state changed : UNKNOWN");
				break;
			}
		}
	};

	private void notifyListener(boolean connected) {
		// Copies the field to a local so a concurrent setListener(null) cannot clear it between
		// the null check and the call.
		BluetoothListener listener = this.listener;
		if (listener != null) {
			listener.onConnectionChanged(connected);
		}
	}
	
	private void registerScoReceiver() {
		IntentFilter bluetoothIntentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);

		try {
			context.registerReceiver(scoReceiver, bluetoothIntentFilter);
			LogFacade.debug("Bluetooth broadcast receiver registered");
		} catch (Exception e) {
			LogFacade.warning("Bluetooth could not register broadcast receiver: " + e);
		}
	}

	private void unregisterScoReceiver() {
		try {
			context.unregisterReceiver(scoReceiver);
			LogFacade.debug("Bluetooth broadcast receiver unregistered");
		} catch (Exception e) {
			LogFacade.warning("Bluetooth could not unregister broadcast receiver: " + e);
		}
	}
}
