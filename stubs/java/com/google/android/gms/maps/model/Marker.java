/*
 * Stand-in for Google Play services maps' Marker: keeps position, title, snippet and whether its
 * info window is open, in memory; draws nothing. At most one marker of a map has its window open.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> mapMarkers;
	private LatLng position;
	private String title;
	private String snippet;
	private boolean infoWindowShown;

	/**
	 * mapMarkers is the owning map's marker list, which the map adds this marker to.
	 */
	public Marker(List<Marker> mapMarkers, MarkerOptions options) {
		this.mapMarkers = mapMarkers;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/**
	 * Ignored once the marker is off the map.
	 */
	public void showInfoWindow() {
		if (!mapMarkers.contains(this)) {
			return;
		}
		for (Marker other : mapMarkers) {
			other.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		mapMarkers.remove(this);
	}
}
