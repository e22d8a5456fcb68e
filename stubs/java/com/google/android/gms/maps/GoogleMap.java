/*
 * Stand-in for Google Play services maps' GoogleMap: keeps markers, camera, settings and listeners
 * in memory; draws nothing. A click or long click on the map view reaches the map click listeners
 * with the LatLng under the touch; camera animations end (onFinish) after their duration on the
 * main looper, and a newer camera change cancels (onCancel) a running one.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private Handler handler;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private View view;
	private final float[] lastTouch = new float[2];

	private boolean myLocationEnabled;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private Runnable runningAnimation;
	private CancelableCallback runningCallback;

	GoogleMap() {
	}

	void attach(View mapView) {
		view = mapView;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lastTouch[0] = event.getX();
				lastTouch[1] = event.getY();
				return false;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMapClickListener != null) {
					onMapClickListener.onMapClick(touchedLatLng());
				}
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onMapLongClickListener == null) {
					return false;
				}
				onMapLongClickListener.onMapLongClick(touchedLatLng());
				return true;
			}
		});
	}

	private LatLng touchedLatLng() {
		return getProjection().fromScreenLocation(new Point((int) lastTouch[0], (int) lastTouch[1]));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		camera = update.applyTo(camera);
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		// The delay here is 0 ms, posted to the main looper; the library animates over its default
		// duration instead.
		animateCamera(update, 0, callback);
	}

	/**
	 * The camera reaches its new position when the animation ends, after durationMs.
	 */
	public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
		// The library throws IllegalArgumentException when durationMs is not strictly positive;
		// this accepts 0 or less and just posts the end step with that delay.
		cancelAnimation();
		runningCallback = callback;
		runningAnimation = new Runnable() {
			@Override
			public void run() {
				runningAnimation = null;
				runningCallback = null;
				camera = update.applyTo(camera);
				cameraChanged();
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.postDelayed(runningAnimation, durationMs);
	}

	private void cancelAnimation() {
		if (runningAnimation == null) {
			return;
		}
		CancelableCallback callback = runningCallback;
		handler.removeCallbacks(runningAnimation);
		runningAnimation = null;
		runningCallback = null;
		if (callback != null) {
			callback.onCancel();
		}
	}

	private void cameraChanged() {
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.remove();
		}
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stores the flag: no location dot or my-location button appears, and
		// onMyLocationChangeListener is never called, unlike the library.
		myLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * Stored only: no info window is drawn or clicked here, so this listener, the marker click
	 * listener and the info-window adapter are never called, unlike the library.
	 */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}
}
