/*
 * Holds one device string, set once by the constructor.
 */
package com.jalvatra.media.audio;

public class NameHolder {
	String device;

	public NameHolder(String device) {
		this.device = device;
	}
}
