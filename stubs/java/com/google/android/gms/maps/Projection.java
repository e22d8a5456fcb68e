/*
 * Stand-in for Google Play services maps' Projection: converts between LatLng and screen pixels
 * with the Web Mercator projection (256 px world at zoom 0), the camera target at the view centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		// The library sizes the zoom-0 world at about 256 dp, scaled by screen density; this uses
		// 256 pixels.
		this.worldSize = 256 * Math.pow(2, camera.zoom);
		this.centreX = worldX(camera.target.longitude);
		this.centreY = worldY(camera.target.latitude);
		this.width = width;
		this.height = height;
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude) - centreX + width / 2.0),
				(int) Math.round(worldY(location.latitude) - centreY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = point.x - width / 2.0 + centreX;
		double y = point.y - height / 2.0 + centreY;
		double longitude = x / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}
}
