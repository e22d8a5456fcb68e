/*
 * Stand-in for Google Play services maps' CameraUpdate: a change of camera target and/or zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	// null keeps the current target; NaN keeps the current zoom
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target == null ? current.target : target, Float.isNaN(zoom) ? current.zoom : zoom);
	}
}
