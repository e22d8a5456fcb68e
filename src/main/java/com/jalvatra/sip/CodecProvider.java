/*
 * Exposes codec entries, each with a name, priority, rate and enabled flag, plus a dispatchAll
 * hook.
 */
package com.jalvatra.sip;

public interface CodecProvider {
	public static class CodecEntry {
		@SuppressWarnings("unused")
		private final String name;
		@SuppressWarnings("unused")
		private final int value;
		@SuppressWarnings("unused")
		private boolean enabled;
		private int rate;
		
		/**
		 * uppity is stored as the rate and value as the priority.
		 */
		public CodecEntry(String name, int uppity, int value, boolean enabled) {
			this.name = name;
			this.value = value;
			this.enabled = enabled;
			rate = uppity;
		}
		
		public String getName() {
			return name;
		}
		
		public int getRate() {
			// A disabled entry reports rate 0 but keeps its stored rate; for example, rate 8000
			// disabled gives 0, and gives 8000 again once re-enabled.
			return enabled ? rate : 0;
		}
		
		public int getPriority() {
			return value;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}		
	}

	void dispatchAll();
	
	CodecEntry[] getCodecs();

}
