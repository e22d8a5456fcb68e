/*
 * Stand-in for Google Play services maps' UiSettings: keeps the setting; draws nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean myLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
