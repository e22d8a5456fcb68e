/*
 * Holds one serializable map point (longitude, latitude and a title) that can be built from a map
 * LatLng or Marker and turned back into a LatLng.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public class GeoMarker implements Serializable {
	
	private double longitude, latitude;
	private double altitude;
	private String title;
	
	public GeoMarker(LatLng latLng, String title) {
		// LatLng keeps latitude first, so its fields are reordered here to fit the longitude-first
		// constructor.
		this(latLng.longitude, latLng.latitude, title);
	}
	
	public GeoMarker(Marker marker) {
		this(marker.getPosition(), marker.getTitle());
	}
	
	public GeoMarker(double longitude, double latitude, String title) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.title = title;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
	
	public double getAltitude() {
		return altitude;
	}

	public String getTitle() {
		return title;
	}
	
	public LatLng toLatLng() {
		// Goes back to LatLng's latitude-first order.
		return new LatLng(latitude, longitude);
	}
	
	
}
