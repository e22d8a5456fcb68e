/*
 * Picks per-device audio settings from a table keyed by lower-case model name and an optional
 * Android version. A static initializer fills the table once through putProfile. currentProfile
 * tries the exact model and version, then the model with platform "any", then a shared default,
 * and caches the result for every later call. AudioConfig is a fluent builder whose setters return
 * the same instance, and it turns its mode and hack bits into the values AudioController applies.
 * DeviceKey supplies the equality the table lookup relies on.
 */
package com.jalvatra.media.audio;

import android.media.AudioManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import com.jalvatra.util.LogFacade;

import unique.packagename.util.DeviceInfo;

/** Create and manage configurations for device types.
 */
public class AudioProfiles {
	/**
	 * Holds noise suppression and dereverberation values as given; toString prints them.
	 */
	public static class NoiseSettings {
		private int noiseSuppression;
		private float dereverbLevel;
		private float dereverbDecay;
		
		public NoiseSettings(int noiseSuppression, float dereverbLevel, float dereverbDecay) {
			this.noiseSuppression = noiseSuppression;
			this.dereverbLevel = dereverbLevel;
			this.dereverbDecay = dereverbDecay;
		}
		
		@Override
		public String toString() {
			return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", noiseSuppression, dereverbLevel, dereverbDecay);
		}
	}
	
	public static class AudioConfig {
		private static final int[] SAMPLE_RATES = new int[] {48000, 44100, 32000, 22050, 16000, 11025, 8000};
		
		/**
		 * AUDIO_MODE_DEFAULT defers the choice to resolveCommMode. The values 0 and 2 equal
		 * AudioManager.MODE_NORMAL and MODE_IN_CALL.
		 */
		public static final int AUDIO_MODE_DEFAULT = -1;
		public static final int AUDIO_MODE_NORMAL = 0;
		public static final int AUDIO_MODE_IN_CALL = 2;
		
		/**
		 * openSlMode feeds usesVoiceCommMode. Profiles also set 0, which matches neither constant.
		 */
		public static final int OPEN_SL_DEVICE_PROFILE = 1;
		public static final int OPEN_SL_VOICECALL = 2;
		
		/**
		 * Hack flags are distinct bits, so several combine in one int; for example, HACK_GALAXY |
		 * HACK_TEST_TONE is 3.
		 */
		public static final int HACK_GALAXY = 1;
		public static final int HACK_TEST_TONE = 2;
		public static final int HACK_SMALL_BUFFERS = 4;
		public static final int HACK_MUTE_STREAMS = 8;
		
		public static final int STREAM_VOICE_CALL = 1;
			
		private int sampleRate = 16000;
		private int audioMode = AUDIO_MODE_DEFAULT;
		
		private int openSlMode = OPEN_SL_DEVICE_PROFILE;
		private float micGain = 1.0f;
		/**
		 * Evaluated for every new AudioConfig, registered profiles included. On Samsung or Nexus
		 * devices each config therefore starts with HACK_SMALL_BUFFERS set unless removeHacks
		 * clears it.
		 */
		private int hacks = DeviceInfo.isSamsungOrNexus() ? HACK_SMALL_BUFFERS : 0;
		private NoiseSettings noiseSettings;
		private int preferredMode = -1;
		private int streamType = STREAM_VOICE_CALL;
		private int focusType = 1;
		
		private boolean bluetoothEnabled = false;
		
		public AudioConfig setOpenSlMode(int openSlMode) {
			this.openSlMode = openSlMode;
			return this;
		}
		
		public AudioConfig setAudioMode(int audioMode) {
			this.audioMode = audioMode;
			return this;
		}
		
		public AudioConfig setMicGain(float micGain) {
			this.micGain = micGain;
			return this;
		}
		
		public AudioConfig addHacks(int hacks) {
			// Bitwise OR keeps the bits already set; for example, hacks 4 with addHacks(1 | 2)
			// gives 7.
			this.hacks = this.hacks | hacks;
			return this;
		}
		
		public AudioConfig removeHacks(int hacks) {
			// Clears only the named bits; for example, 7 with removeHacks(2) gives 5. Clearing a
			// bit that is not set changes nothing.
			this.hacks = this.hacks & ~hacks;
			return this;
		}
		
		public AudioConfig setNoiseSettings(NoiseSettings noiseSettings) {
			this.noiseSettings = noiseSettings;
			return this;
		}
		
		public AudioConfig setPreferredMode(int preferredMode) {
			this.preferredMode = preferredMode;
			return this;
		}
		
		public AudioConfig setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
			return this;
		}
		
		public int resolveAudioMode() {
			// DEFAULT and any unlisted value go to resolveCommMode, while NORMAL and IN_CALL are
			// returned as they are.
			int mode = audioMode;
			switch (mode) {
			case AUDIO_MODE_DEFAULT:
				mode = resolveCommMode();
				break;
			case AUDIO_MODE_NORMAL: {
				mode = AUDIO_MODE_NORMAL;
				break;
			}
			case AUDIO_MODE_IN_CALL: {
				mode = AUDIO_MODE_IN_CALL;
				break;
			}
			default:
				mode = resolveCommMode();
				break;
			}
			
			return mode;
		}
		
		public boolean hasHack(int hack) {
			// True when any bit of the argument is set, so a combined mask asks whether at least
			// one of those hacks is present. For example, hacks 6 and hack 2 give 6 & 2 = 2, which
			// is true.
			if ((hacks & hack) > 0) {
				return true;
			}
			
			return false;
		}
		
		public boolean isOpenSlSupported() {
			if (DeviceInfo.getSdkVersion() >= 9) {
				return true;
			}
			
			return false;
		}
		
		public boolean usesVoiceCommMode() {
			// OPEN_SL_VOICECALL always gives true, and the device-profile mode gives true only
			// from API 9. Any other value, such as the 0 many profiles set, gives false.
			if (openSlMode == OPEN_SL_VOICECALL) {
				return true;
			}
			
			if (isOpenSlSupported() && openSlMode == OPEN_SL_DEVICE_PROFILE) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Each lookup is tried in turn, and the resolved flag stops a later step from overwriting
		 * the first success.
		 */
		private int resolveCommMode() {
			boolean resolved = false;
			int mode = 0;
			
			if (!resolved) {
				try {
					mode = getModeInCommunication();
					resolved = true;
					LogFacade.debug("PJSIPAudio MODE_IN_COMMUNICATION present");
				} catch (Exception e) {
					LogFacade.warning("Error while obtaining MODE_IN_COMMUNICATION: "+e);
				}
			}
			
			if (!resolved) {
				try {
					mode = getModeInCallNetwork();
					resolved = true;
					LogFacade.debug("PJSIPAudio MODE_IN_CALL_NETWORK present");
				} catch (Exception e) {
					LogFacade.warning("Error while obtaining MODE_IN_CALL_NETWORK: "+e);
				}				
			}

			
			if (!resolved) {
				// This fallback runs when neither constant exists. Devices that are not Samsung or
				// Nexus get 2; on Samsung or Nexus both branches leave the initial 0.
				if (DeviceInfo.isSamsungOrNexus() && !usesVoiceCommMode()) {
					mode = 0;
				} else {
					if (DeviceInfo.isSamsungOrNexus() == false) {
						mode = 2;
					}
				}
				resolved = true;
			}

			return mode;
		}
		
		private static int getModeInCommunication() {
			try {
				// The argument to getInt is ignored because the field is static. A missing field
				// is rethrown as a RuntimeException, which resolveCommMode catches before trying
				// the next step.
				Field field = AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION");
				return field.getInt(AudioManager.class);
			} catch (Exception e) {
				LogFacade.warning("PJSIPAudio MODE_IN_COMMUNICATION obtain error: "+e);
				throw new RuntimeException(e);
			}
		}		
				
		private static int getModeInCallNetwork() {
			try {
				// Same reflective lookup for MODE_IN_CALL_NETWORK, rethrowing on failure so
				// resolveCommMode falls back.
				Field field = AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK");
				return field.getInt(AudioManager.class);
			} catch (Exception e) {
				LogFacade.warning("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: "+e);
				throw new RuntimeException(e);
			}
		}
		
		public boolean isBluetoothEnabled() {
			return bluetoothEnabled;
		}
		
		public int getSampleRate() {
			return sampleRate;
		}
		
		@Override
		public String toString() {
			// Prints the resolved mode, so each call may run resolveCommMode and log its
			// reflection results again.
			return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", 
					resolveAudioMode(), isOpenSlSupported(), openSlMode, hacks, micGain);
		}
	}
	
	/**
	 * Key for the profile table, made of model and platform. The one-argument constructor uses
	 * "any" as the version-independent entry.
	 */
	public static class DeviceKey {
		private String model;
		private String platform;
		
		public DeviceKey(String model) {
			this.model = model;
			this.platform = "any";
		}
		
		public DeviceKey(String model, String platform) {
			this.model = model;
			this.platform = platform;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DeviceKey))
		        return false;
			
			if ( o == this ) return true;
			
		    DeviceKey key = (DeviceKey) o;

			// Keys match only when both fields are equal, so ("gt-i9000", "2.2") and ("gt-i9000",
			// "any") are separate entries.
			return model.equals(key.model) && platform.equals(key.platform);
		}
		
		@Override
		public int hashCode() {
			// Hashing only the model keeps equal keys on equal hashes. All versions of one model
			// share a hash and are told apart by equals.
			return model.hashCode();
		}
		
		@Override
		public String toString() {
			return String.format("Model:%s Platform:%s", model, platform);
		}		
	}
	
	private static HashMap<DeviceKey, AudioConfig> profiles = new HashMap<AudioProfiles.DeviceKey, AudioConfig>();
	private static AudioConfig defaultConfig = new AudioConfig();
	/**
	 * Set on the first currentProfile call and returned unchanged afterwards, so later table
	 * changes are not seen.
	 */
	private static AudioConfig currentConfig;
	
	private static NoiseSettings defaultNoise = new NoiseSettings(40, 0.8f, 0.6f);
	
	static {
		// Runs at class initialization, before any currentProfile call can read the table.
		registerProfiles();
	}
	
	private static void registerProfiles() {
		// Entries without a version cover any version of that model that has no exact entry. For
		// example, gt-i9000 on 2.3.5 uses this line, while 2.3.3 uses the entry with mic gain 0.2.
		putProfile(createKey("gt-i9000"), newConfig().addHacks(AudioConfig.HACK_GALAXY | AudioConfig.HACK_TEST_TONE).setOpenSlMode(0));
		putProfile(createKey("gt-i9000","2.2"), newConfig().addHacks(AudioConfig.HACK_TEST_TONE).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("gt-i9000","2.2.1"), newConfig().addHacks(AudioConfig.HACK_GALAXY | AudioConfig.HACK_TEST_TONE).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL).setMicGain(0.8f));
		putProfile(createKey("gt-i9000","2.3.3"), newConfig().addHacks(AudioConfig.HACK_GALAXY).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL).setMicGain(0.2f).setNoiseSettings(defaultNoise));
		putProfile(createKey("gt-i9000","2.3.4"), newConfig().addHacks(AudioConfig.HACK_GALAXY | AudioConfig.HACK_TEST_TONE).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL).setMicGain(0.8f));
		// HACK_GALAXY is not set on a fresh config, so after these calls only HACK_TEST_TONE and
		// any device-default bit remain.
		putProfile(createKey("gt-i9000","2.3.6"), newConfig().removeHacks(AudioConfig.HACK_GALAXY).addHacks(AudioConfig.HACK_TEST_TONE).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL).setMicGain(0.8f).setNoiseSettings(defaultNoise));
		
		putProfile(createKey("shv-e110"), newConfig().setOpenSlMode(0));
		putProfile(createKey("shv-e160"), newConfig().setOpenSlMode(0));
		
		putProfile(createKey("gt-i9001"), newConfig().addHacks(AudioConfig.HACK_GALAXY).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL).setPreferredMode(0));
		putProfile(createKey("gt-i9001", "2.3.3"), newConfig().addHacks(AudioConfig.HACK_GALAXY).setOpenSlMode(0).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL).setPreferredMode(0));
		putProfile(createKey("gt-i9003"), newConfig().addHacks(AudioConfig.HACK_GALAXY));

		putProfile(createKey("gt-i9070"), newConfig().setSampleRate(16000));
		
		putProfile(createKey("gt-i9100"), newConfig().setOpenSlMode(0));
		putProfile(createKey("shv-e110s"), newConfig().setOpenSlMode(0));
		putProfile(createKey("gt-i9100", "2.3.3"), newConfig().setOpenSlMode(AudioConfig.OPEN_SL_VOICECALL));
		putProfile(createKey("gt-i9100", "4.0.3"), newConfig().setOpenSlMode(0).setMicGain(2.0f));
		
		putProfile(createKey("gt-s5300"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL).setSampleRate(44100));
		putProfile(createKey("gt-s5360"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL).setSampleRate(44100));
		
		putProfile(createKey("gt-s5361"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("gt-s5362"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("gt-s5363"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL));
		putProfile(createKey("gt-s6102"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL));

		putProfile(createKey("gt-p1000"), newConfig().setOpenSlMode(0));	
				
		putProfile(createKey("gt-p1010"), newConfig().setOpenSlMode(0));
		
		putProfile(createKey("nexus s"), newConfig().setOpenSlMode(0));
		putProfile(createKey("nexus s 4g"), newConfig().setOpenSlMode(0));
		
		putProfile(createKey("desire"), newConfig().setOpenSlMode(0));
		putProfile(createKey("desire hd", "2.3.3"), newConfig().setOpenSlMode(0).setMicGain(0.4f).setNoiseSettings(defaultNoise));
		
		putProfile(createKey("mb525"), newConfig().removeHacks(AudioConfig.HACK_TEST_TONE).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("mb860"), newConfig().removeHacks(AudioConfig.HACK_TEST_TONE).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("me860"), newConfig().removeHacks(AudioConfig.HACK_TEST_TONE).setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		putProfile(createKey("lt26i"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		
		putProfile(createKey("gt-i5800"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_IN_CALL));
		
		putProfile(createKey("m18a"), newConfig().setOpenSlMode(0));
		
		putProfile(createKey("adr6400l"), newConfig().setOpenSlMode(0));
		putProfile(createKey("thunderbolt"), newConfig().setOpenSlMode(0));
		putProfile(createKey("gt-p7510"), newConfig().setOpenSlMode(0));
		
		putProfile(createKey("sch-i510"), newConfig().setOpenSlMode(0));
		putProfile(createKey("sch-i520"), newConfig().setOpenSlMode(0));

		putProfile(createKey("htc one x", "4.0.4"), newConfig().setAudioMode(AudioConfig.AUDIO_MODE_NORMAL));
		
		putProfile(createKey("huawei y300-0100"), newConfig().setSampleRate(32000));
		putProfile(createKey("huawei g510-0200"), newConfig().setSampleRate(32000));
	}
	
	private static DeviceKey createKey(String model) {
		return new DeviceKey(model);
	}
	
	private static DeviceKey createKey(String model, String platform) {
		return new DeviceKey(model, platform);
	}
	
	private static AudioConfig newConfig() {
		return new AudioConfig();
	}
	
	private static void putProfile(DeviceKey key, AudioConfig config) {
		// A duplicate key is logged but still stored, so the later config replaces the earlier
		// one.
		if (profiles.containsKey(key)) {
        	LogFacade.error("PJSIPAudioDevices duplicate configuration detected for " + key);
        }
		profiles.put(key, config);
	}
	
	public static AudioConfig currentProfile() {
		if (currentConfig == null) {
			String os = DeviceInfo.getAndroidVersion();
			String model = DeviceInfo.getModel();
			// A null model becomes an empty string, which matches no entry and ends at the default
			// config.
			if (model == null) {
				model = "";
			}
			// The root locale keeps lower-casing independent of the user's language, so it matches
			// the lower-case table keys.
			model = model.toLowerCase(java.util.Locale.ROOT);

			DeviceKey key = new DeviceKey(model, os);
			AudioConfig config = profiles.get(key);
			
			// The second lookup drops the version and uses "any"; for example, model lt26i on any
			// version finds its profile here.
			if (config == null) {
				DeviceKey subKey = new DeviceKey(model, "any");
				config = profiles.get(subKey);
			}
			
			if (config == null) {
				// Every unknown device shares the single defaultConfig instance.
				config = defaultConfig;
			}
			
			currentConfig = config;
		}
		
		return currentConfig;
	}
}
