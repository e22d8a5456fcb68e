/*
 * Switches Android audio routing and stream state between ringing, in-call and normal phases,
 * driven by broadcasts that carry the phase as the intent action. start registers the receiver and
 * starts the Bluetooth controller, and stop undoes both. Between them, each received action is
 * stored in audioAction, and dispatchAudioAction applies the matching steps using the cached
 * AudioProfiles configuration for this device. A Bluetooth disconnect re-runs the dispatch, so the
 * last phase is applied again without the headset. The static send methods post the ringing and
 * normal broadcasts from any context.
 */
package com.jalvatra.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.jalvatra.media.audio.AudioProfiles.AudioConfig;
import com.jalvatra.media.audio.bluetooth.BluetoothController;
import com.jalvatra.media.audio.bluetooth.BluetoothListener;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.util.DeviceInfo;

public class AudioController {
	private Context context;			
	private AudioManager audioManager;			
	private BluetoothController bluetoothController;
	/**
	 * Last action received by actionReceiver. It is null until the first broadcast, and
	 * dispatchAudioAction then treats it as NORMAL.
	 */
	private String audioAction;
	/**
	 * Focus changes are only logged. The same listener instance is passed to both
	 * requestAudioFocus and abandonAudioFocus, which pairs the two calls.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			LogFacade.debug("AudioController onAudioFocusChange: "+focusChange);
		}
	};

	public AudioController(Context context) {
		this.context = context;
		bluetoothController = new BluetoothController(context);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void start() {
		LogFacade.debug("AudioController initializing...");
		// The receiver is registered first, and the Bluetooth listener is attached last, after the
		// controller has started.
		registerReceiver();
		bluetoothController.start();
		bluetoothController.setListener(bluetoothListener);
		LogFacade.debug("AudioController initialized");
	}
	
	public void stop() {
		LogFacade.debug("AudioController releasing...");
		// Clearing the listener first means a connection change reported while stopping no longer
		// reaches dispatchAudioAction.
		if (bluetoothController != null) {
			bluetoothController.setListener(null);
			bluetoothController.stop();
		}
		unregisterReceiver();
		LogFacade.debug("AudioController released");
	}
	
	private void applyInCallAudio() {
		AudioConfig config = AudioProfiles.currentProfile();
		LogFacade.info(String.format("AudioController device %s model: %s (%s)", DeviceInfo.getManufacturer(), DeviceInfo.getModel(), DeviceInfo.getAndroidVersion()));
		LogFacade.info("AudioController configuration " + config);
		
		// The in-call steps run in this order: mute music, unmute the microphone, request focus,
		// set the audio mode, and finally unmute the voice-call stream.
		muteMusic(config);
		setMicMute(config, false);
		requestAudioFocus(config);
		applyAudioMode(config);
		unmuteVoiceCall(config);
	}
	
	/**
	 * Every stream and microphone mute call in this class is skipped when the profile has
	 * HACK_MUTE_STREAMS, leaving mute states as they were.
	 */
	private void setMicMute(AudioConfig config, boolean isMuted) {
		if (config.hasHack(AudioConfig.HACK_MUTE_STREAMS)) {
			return;
		}
		
		audioManager.setMicrophoneMute(isMuted);
	}

	private void unmuteVoiceCall(AudioConfig config) {
		if (config.hasHack(AudioConfig.HACK_MUTE_STREAMS)) {
			return;
		}
		
		audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
	}

	private void requestAudioFocus(AudioConfig config) {
		// Focus is requested and abandoned only for configs that report Bluetooth enabled. A
		// failed request is logged, and the rest of the in-call setup still runs.
		if (!config.isBluetoothEnabled()) {
			return;
		}
		
		try {
			LogFacade.debug("AudioController requesting audio focus");
			int status = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
			LogFacade.debug("AudioController requested audio focus result: "+status);
		} catch (Exception e) {
			LogFacade.warning("AudioController request audio focus error: "+ e);
		}
	}
	
	private void abandonAudioFocus(AudioConfig config) {
		if (!config.isBluetoothEnabled()) {
			return;
		}
		
		int status = audioManager.abandonAudioFocus(audioFocusListener);
		LogFacade.debug("AudioController abandoned audio focus result: "+status);
	}	

	private void dispatchAudioAction() {
		// Each action string is compared separately, so an unknown action matches none and changes
		// nothing.
		String action = (audioAction != null) ? audioAction : "com.jalvatra.audio.NORMAL";
		
		if ("com.jalvatra.audio.IN_CALL".equals(action)) {
			applyInCallAudio();
		}		

		if ("com.jalvatra.audio.NORMAL".equals(action)) {
			applyNormalAudio();
			// Returning to normal also turns SCO off, which checkBluetooth may have enabled during
			// ringing.
			disableBluetooth();
		}
		
		if ("com.jalvatra.audio.RINGING".equals(action)) {
			applyRingingAudio();
		}		
	}
	
	private void applyNormalAudio() {
		AudioConfig config = AudioProfiles.currentProfile();
		abandonAudioFocus(config);
		// Normal mode is set directly rather than through resolveAudioMode, so profiles only shape
		// the in-call mode.
		setAudioMode(AudioConfig.AUDIO_MODE_NORMAL);
		unmuteMusic(config);
	}
	
	private void applyRingingAudio() {
		checkBluetooth();
	}
	
	private void muteMusic(AudioConfig config) {
		if (config.hasHack(AudioConfig.HACK_MUTE_STREAMS)) {
			return;
		}
		
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}
	
	private void unmuteMusic(AudioConfig config) {
		if (config.hasHack(AudioConfig.HACK_MUTE_STREAMS)) {
			return;
		}
		
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	private void applyAudioMode(AudioConfig config) {
		LogFacade.debug("AudioController set audio mode for configuration");
		
		// When the profile asks for it, the test tone plays before any mode change.
		playTestTone(config);

		// With a Bluetooth headset connected, the mode is left alone. onBluetoothDisconnected
		// later re-dispatches, so this branch runs again once the headset is gone.
		if (!bluetoothController.isConnected()) {
			int mode = config.resolveAudioMode();
			applyGalaxyHack(config);
			setAudioMode(mode);
		} else {
			LogFacade.debug("AudioController set audio mode for configuration skipped (bluetooth connected)");
		}
	}
	
	private void applyGalaxyHack(AudioConfig config) {
		// For galaxy-hack profiles whose resolved mode is not IN_CALL, the mode is switched to
		// IN_CALL first, and then applyAudioMode sets the resolved mode. For example, a resolved
		// mode of 0 gives setMode(2) followed by setMode(0).
		int mode = config.resolveAudioMode();
		boolean needsHack = config.hasHack(AudioConfig.HACK_GALAXY);
		if (mode != AudioConfig.AUDIO_MODE_IN_CALL && needsHack) {
			LogFacade.info("AudioController applying galaxy hack");
			setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL);
		}
	}	

	private void playTestTone(AudioConfig config) {
		if (config.hasHack(AudioConfig.HACK_TEST_TONE)) {
			// Volume 1 is on ToneGenerator's 0 to 100 scale. The tone is started and stopped at
			// once, and the generator is released immediately.
			ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
	        tg.startTone(41);
	        tg.stopTone();
	        tg.release();
		}
	}	

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogFacade.debug("AudioController action: "+action);
			audioAction = action;
			dispatchAudioAction();
		}
	};

	private void registerReceiver() {
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.jalvatra.audio.RINGING");		
		iF.addAction("com.jalvatra.audio.IN_CALL");
		iF.addAction("com.jalvatra.audio.NORMAL");
		try {
			// From API 33, the receiver is registered as not exported. Registration errors are
			// only logged, so start continues without the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(actionReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(actionReceiver, iF);
			}
		} catch (Exception e) {
			LogFacade.warning("AudioController error registering broadcast receiver: "+ e);
		}
	}

	private void unregisterReceiver() {
		try {
			// Unregistering a receiver that was never registered throws; this is caught and
			// logged, so stop completes even after a failed registration.
			context.unregisterReceiver(actionReceiver);
		} catch (Exception e) {
			LogFacade.warning("AudioController error unregistering broadcast receiver: "+ e);
		}
	}
	
	public static void sendRingingBroadcast(Context context) {
		Intent intent = new Intent("com.jalvatra.audio.RINGING");
		sendBroadcast(context, intent);
	}
	
	public static void sendNormalBroadcast(Context context) {
		Intent intent = new Intent("com.jalvatra.audio.NORMAL");
		sendBroadcast(context, intent);
	}	
	
	/**
	 * Send failures are logged together with the action instead of propagating to the caller.
	 */
	private static void sendBroadcast(Context context, Intent intent) {
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			LogFacade.warning(String.format("AudioController error sending broadcast:%s e:%s", intent.getAction(), e));
		}
	}
	
	private BluetoothListener bluetoothListener = new BluetoothListener() {
		@Override
		public void onConnectionChanged(boolean connected) {
			if (connected) {
				onBluetoothConnected();
			} else {
				onBluetoothDisconnected();
			}
		}
	};
	
	private void onBluetoothConnected() {
		LogFacade.info("AudioController handle bluetooth connected");
	}
	
	private void setAudioMode(int mode) {
		LogFacade.verbose("AudioManager setting audio manager mode: "+mode);
		audioManager.setMode(mode);
	}

	/**
	 * Re-applies the current phase. For IN_CALL this reaches setAudioMode if
	 * bluetoothController.isConnected() now reports false.
	 */
	private void onBluetoothDisconnected() {
		LogFacade.warning("AudioController handle bluetooth disconnected");
		dispatchAudioAction();
	}
	
	private void checkBluetooth() {
		LogFacade.debug("Bluetooth checking...");
		boolean supported = BluetoothController.isSupported();
		boolean enabled = VippieApplication.getSettings().isBluetoothEnabled();
		LogFacade.debug(String.format("Bluetooth supported:%b enabled:%b", supported, enabled));
		
		// SCO is requested only when the platform supports Bluetooth and the user setting allows
		// it; otherwise ringing changes nothing.
		if (supported && enabled) {
			bluetoothController.setScoEnabled(true);
		}
	}
	
	private void disableBluetooth() {
		if (bluetoothController.isConnected()) {
			bluetoothController.setScoEnabled(false);
		}
	}
}
