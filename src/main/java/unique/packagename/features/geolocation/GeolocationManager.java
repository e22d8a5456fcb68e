/*
 * Delivers location fixes to registered callbacks and converts marker lists to and from a text
 * envelope. The constructor gets the system location service, asks for fine accuracy and registers
 * the instance as a receiver for its own broadcast action. Each broadcast first queues a removal
 * of pending-intent updates on the handler. It then hands the Location to every listener in order.
 * stop queues the same removal, clears the lists and unregisters the receiver. The static methods
 * build a JSON array of markers with a trailing zoom entry, wrap it in Base64 inside a "~[LOC
 * J:'...']" envelope, and parse it back.
 */
package unique.packagename.features.geolocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import android.util.Base64;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;

public class GeolocationManager extends BroadcastReceiver {
	
	/**
	 * Action the receiver filters on; broadcasts with it must carry the fix under
	 * LocationManager.KEY_LOCATION_CHANGED.
	 */
	private final String receiverAction = "unique.packagename.geolocation.LocationReceived";
	private LocationManager locationManager;
	/**
	 * A plain LinkedList that onLocationReceived iterates, so a callback that adds or removes a
	 * listener while being notified causes a ConcurrentModificationException.
	 */
	private LinkedList<LocationCallback> listeners;
	private Criteria criteria;
	private PendingIntent pendingIntent;
	private CopyOnWriteArrayList<String> requestIds;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		  
		// The intent must carry extras: a null bundle fails here, and a missing fix fails at
		// toString in onLocationReceived.
		Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
		//drops a pending removal request before sending a new one
		this.handler.removeMessages(0);
		//removes updates
		this.handler.sendEmptyMessage(0);
		// Listeners are notified before the queued removal runs, because the handler processes
		// message 0 later from its looper's queue.
		this.onLocationReceived(location);			
	}
	
	public GeolocationManager() {
		this.locationManager = (LocationManager) VippieApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		this.listeners = new LinkedList<LocationCallback>();
		this.criteria = new Criteria();
		this.criteria.setAccuracy(Criteria.ACCURACY_FINE);
		this.requestIds = new CopyOnWriteArrayList<String>();
		VippieApplication application = VippieApplication.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13 added the export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from other
			// apps from reaching this receiver.
			application.registerReceiver(this, new IntentFilter(receiverAction), Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older releases have no export flag, so the two-argument call is used.
			application.registerReceiver(this, new IntentFilter(receiverAction));
		}
	}
	
	public void addListener(LocationCallback callback) {
		if(this.listeners!=null) this.listeners.add(callback);
	}
	
	public void removeListener(LocationCallback callback) {
		if(this.listeners!=null) this.listeners.remove(callback);
	}
	
	public void stop() {
		//removes location updates
		handler.sendEmptyMessage(0);
		this.listeners.clear();
		this.requestIds.clear();
		// After this the instance is no longer registered; a second stop would make
		// unregisterReceiver throw IllegalArgumentException.
		VippieApplication.getInstance().unregisterReceiver(this); 
	}
	
	private void onLocationReceived(Location location) {
		LogFacade.debug("Geolocation onLocationReceived" + location.toString());
		if(this.listeners!=null) {
			for(LocationCallback cb: this.listeners) {
				cb.onLocation(location);
			}
		}
	}
	
	/**
	 * Built with the current thread's looper, so GeolocationManager must be created on a thread
	 * that has one; message 0 is the only one acted on, and returning false leaves the empty
	 * default handling.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				if(pendingIntent!=null) locationManager.removeUpdates(pendingIntent);
				break;
			default:
				break;
			}
			return false;
		}});
	
	/**
	 * Wraps the array text, as UTF-8 bytes passed through Base64, in the "~[LOC J:'...']" envelope
	 * that decodeMarkers strips. Any Throwable is rethrown as is, without being declared.
	 */
	public static String encodeMarkers(JSONArray array)  {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("~[LOC J:'");
			sb.append(Base64.encodeToString(array.toString().getBytes("UTF-8"), Base64.NO_WRAP));
			sb.append("']");
			return sb.toString();	
		} catch(Throwable t) {
			// rethrow always throws, letting a checked exception such as
			// UnsupportedEncodingException escape undeclared; the throw here only ends the method
			// for Java's flow rules.
			throw GeolocationManager.<RuntimeException>rethrow(t);
		}
	}

	/**
	 * Returns {List<GeoMarker>, Float altitude}; text without the prefix yields an empty list and
	 * 0. Example: the wrapped array [{"la":1,"lo":2,"d":"A"},{"z":15}] gives one marker at
	 * longitude 2, latitude 1 titled A, and altitude 15.0.
	 */
	public static Object[] decodeMarkers(String message) throws JSONException {
		float altitude = 0;
		List<GeoMarker> markers = new LinkedList<GeoMarker>();
		if( message.startsWith("~[LOC J:'") ) {	
			// Assumes the text ends with the two characters "']" closing the envelope.
			String markersJson = message.substring("~[LOC J:'".length(), message.length() - 2);
			// The default charset on Android is UTF-8, matching the bytes encodeMarkers wrote.
			String markersJsonB64decoded = new String(Base64.decode(markersJson, Base64.DEFAULT));
			LogFacade.debug("xxxA Map is " + markersJsonB64decoded);
			JSONArray array = new JSONArray(markersJsonB64decoded);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				// A "z" entry only sets the altitude and adds no marker; if there are several, the
				// last one wins.
				if(jsonObject.has("z")) {
					altitude = (float) jsonObject.getDouble("z");
				} else {
					String description = "";
					// An entry without "d" gets an empty title; "lo" and "la" are required and
					// throw JSONException if absent.
					if(jsonObject.has("d")) {
						description = jsonObject.getString("d");
					}
					markers.add(new GeoMarker(jsonObject.getDouble("lo"), jsonObject.getDouble("la"), description));
				}
				
			}
		} 
		return new Object[] {markers, altitude};
	}
	
	/**
	 * Writes la, lo and d per marker, then always appends a final {"z": altitude}, the shape
	 * decodeMarkers reads. A null title leaves "d" out, which decodes as "". A non-finite
	 * coordinate makes put throw, and the method then returns null.
	 */
	public static JSONArray markersToJson(List<GeoMarker> markers, float altitude) {
		JSONArray array = new JSONArray();
		try {
			for (GeoMarker marker : markers) {
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("la", marker.getLatitude());
				jsonObject.put("lo", marker.getLongitude());
				jsonObject.put("d", marker.getTitle());
				array.put(jsonObject);
			}
			
			JSONObject zoomMarker = new JSONObject();
			zoomMarker.put("z", altitude);
			array.put(zoomMarker);
		} catch (JSONException e) {
			LogFacade.error("Error when creatin JSONArray from location markers",e);
			return null;
		}
		LogFacade.debug("LocationMessage in JSON FORAMT = " + array.toString());
		return array;
	}
	
	//rethrows the original exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
