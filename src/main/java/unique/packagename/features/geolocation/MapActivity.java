/*
 * Shows a Google map on which the user can search for addresses, jump to their own location and
 * drop a marker, then return the chosen markers and camera zoom to the caller with the Go button.
 * onCreate runs initViews, which checks Play services, builds the map state in setupMap, wires the
 * widgets and then reads the launching intent in handleIntent. onResume and onPause attach and
 * detach the map listeners. Typed search text goes through the Handler, with a delay, into
 * GeocodeTask, which fills AddressAdapter. Map taps and location fixes go through addNewMarker,
 * and AddressLookupTask fills each marker's snippet. markerVisibility records which info windows
 * are open and also switches the Go button on and off.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.jalvatra.util.LogFacade;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.TrackedActivity;
import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.AutoAlphaImageButton;

public class MapActivity extends TrackedActivity implements GoogleMap.OnMapClickListener, LocationCallback, GoogleMap.OnMyLocationChangeListener {

	// Map related
	private boolean showMarkers = false;

	private AutoAlphaImageButton goButton;

	private Context context;
	EditMarkerTitleFragment titleFragment;
	private Fragment mapFragment;
	private FragmentManager fragmentManager;

	GoogleMap googleMap;

	private ImageButton myLocationButton;

	private ImageButton searchButton;

	private LinkedList<Marker> markers;
	AutoCompleteTextView searchText;
	AddressAdapter suggestionAdapter;

	private GeolocationManager helper;
	protected String selectedAddress;
	boolean itemSelected = false;


	/**
	 * Runs on the thread that created the activity. Message 0 carries a LatLng to mark; message 1
	 * carries search text. Pending message 1 entries are removed before each new one is posted, so
	 * only the latest search runs.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

				// location found: place a marker there
				case 0:
					if (showMarkers) {
						addNewMarker((LatLng) msg.obj);
					}
					break;

				// start an address search for the given text
				case 1:
					// msg.obj may be the live Editable from the text watcher, so toString reads
					// the text as it is when the message is handled, not when it was posted.
					new GeocodeTask().execute(msg.obj.toString());
					break;
			}
			return true;
		}

	});


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		context = this;

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause removes the map listeners, so they are set on every resume. googleMap stays null
		// when Play services are missing.
		if (googleMap != null) {
			setMapListeners();
		}
	}


	private void initViews() {
		// Check if Google Play services is available
		if (checkPlayServices()) {

			setupMap();

			searchButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);
			myLocationButton = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
			searchText = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);
			searchText.setAdapter(suggestionAdapter = new AddressAdapter(this, R.layout.map_auto_complete_row));
			searchText.setThreshold(6);
			goButton = (AutoAlphaImageButton) findViewById(R.id.map_goButton);
			// Stays disabled until MarkerMap.put enables it.
			goButton.setEnabled(false);

			hideKeyboard();

			// setupMap must run first, because the listeners use googleMap and markerVisibility.
			// handleIntent must run before setMapListeners (in onResume), because it sets showMarkers.
			setListeners();
			handleIntent();
		}
	}


	final void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses searchText's window token, so this only works after searchText has been found in
		// initViews.
		inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}


	private void handleIntent() {
		final Bundle b = getIntent().getExtras();
		showMarkers = getIntent().getExtras().getBoolean("intent_markers", false);

		if (!showMarkers) {
			goButton.setVisibility(View.GONE);
		} else {
			// In editing mode, location tracking starts at once, so the first fix centers the
			// camera and places a marker through onMyLocationChange.
			googleMap.setOnMyLocationChangeListener(this);
			googleMap.setMyLocationEnabled(true);

		}

		if (b.containsKey("intent_received_markers")) {
			// These markers go into markers but not into markerVisibility. They do not enable Go,
			// Go does not return them, and the googleMap.clear call in addNewMarker removes them
			// from the map.
			addMarkers((List<GeoMarker>) b.get("intent_received_markers"));
			if (b.containsKey("intent_zoom")) {
				float zoom = b.getFloat("intent_zoom");
				// Centers on the first received marker at the zoom the caller passed, which can be
				// the "intent_zoom" value Go returned earlier.
				Marker marker = markers.get(0);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
			}

		}
	}


	private void addMarkers(List<GeoMarker> toAdd) {
		for (GeoMarker markerModel : toAdd) {
			// getTitle() must not be null, because toString is called on it.
			String title = StringUtils.isEmpty(markerModel.getTitle().toString()) ? " " : markerModel.getTitle().toString();
			Marker marker = googleMap.addMarker(new MarkerOptions()
							.title(title)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple))
							.position(markerModel.toLatLng())
			);

			fetchAddress(marker);
			if (markers == null) {
				markers = new LinkedList<Marker>();
			}
			markers.add(marker);
		}
	}


	private void setListeners() {

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancels any pending search started by typing and posts this one with no delay,
				// so only one geocode runs. Clearing itemSelected lets the results open the
				// dropdown.
				handler.removeMessages(1);
				final Message msg = handler.obtainMessage(1, searchText.getText());
				handler.sendMessageDelayed(msg, 0L);
				itemSelected = false;
			}
		});

		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideKeyboard();

				googleMap.setOnMyLocationChangeListener(MapActivity.this);
				googleMap.setMyLocationEnabled(true);

			}
		});


		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {

				hideKeyboard();

				Address address = suggestionAdapter.getAddress(pos);
				// Choosing an item makes the view replace its text with getItem's string, which is
				// this same formatAddress output. Storing it lets afterTextChanged recognise that
				// text and skip a new search for the address just chosen.
				selectedAddress = suggestionAdapter.formatAddress(pos);
				final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

				CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(latLng)
								.zoom(15)
								.build();
				searchText.clearFocus();
				// The marker is placed only when the animation finishes. A cancelled animation
				// places no marker.
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						addNewMarker(latLng);
					}

					@Override
					public void onCancel() {

					}
				});

				// Stops a late GeocodeTask result from reopening the dropdown.
				itemSelected = true;
				searchText.dismissDropDown();
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				LogFacade.debug("xxx afterTextChanged");
				// Example: "ab" (length 2) closes and clears the suggestions. "abc" schedules a
				// search 700 ms later. Each further keystroke removes the pending message and
				// restarts the wait, so only the text present after a pause is geocoded.
				if (arg0.length() > 2 && !arg0.toString().equals(selectedAddress)) {
					handler.removeMessages(1);
					final Message msg = handler.obtainMessage(1, arg0);
					handler.sendMessageDelayed(msg, 700L);
					itemSelected = false;
				} else {
					searchText.dismissDropDown();
					suggestionAdapter.clear();
				}

			}
		});


		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// One inflated view is reused for every marker, and getInfoWindow rewrites its text
			// each time. Because getInfoWindow returns a view, it replaces the whole default
			// window and getInfoContents is not used.
			private final FrameLayout infoWindow = (FrameLayout) getLayoutInflater().inflate(R.layout.map_marker,
							null);


			@Override
			public View getInfoWindow(Marker marker) {
				TextView title = (TextView) infoWindow.findViewById(R.id.map_title);
				TextView address = (TextView) infoWindow.findViewById(R.id.map_address);

				String titleStr = marker.getTitle();
				if (titleStr != null) {
					title.setText(titleStr);
				}

				String snippet = marker.getSnippet();
				if (snippet != null) {
					address.setText(snippet);
				}

				return infoWindow;
			}


			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});

		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final Intent data = new Intent();
				final Bundle b = new Bundle();
				final LinkedList<GeoMarker> result = new LinkedList<GeoMarker>();

				// Returns only markers placed through addNewMarker. The result uses the same
				// "intent_markers" key that carries the boolean on input, but here it holds a
				// list.
				for (Marker next : markerVisibility.keySet()) {
					result.add(new GeoMarker(next));
				}

				data.putExtra("intent_markers", result);
				data.putExtra("intent_zoom", googleMap.getCameraPosition().zoom);
				setResult(RESULT_OK, data);
				LogFacade.debug("xxxA maps zoom on finish=" + googleMap.getCameraPosition().zoom);
				finish();

			}
		});

	}


	private void setupMap() {

		// Created before the listeners and handleIntent, which both use it.
		markerVisibility = new MarkerMap<Marker, Boolean>();
		fragmentManager = getSupportFragmentManager();
		helper = VippieApplication.getFeatures().getLocationSource();

		titleFragment = (EditMarkerTitleFragment) fragmentManager.findFragmentById(R.id.map_editTitle);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.show(titleFragment);
		transaction.commit();

		mapFragment = fragmentManager.findFragmentById(R.id.map);
		googleMap = (((SupportMapFragment) mapFragment).getMap());

		// The built-in my-location button is off; myLocationButton does its job instead.
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

	}


	private boolean checkPlayServices() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS) {
			LogFacade.error("Is google play services available: " + status);
			// If the error dialog is cancelled, the activity finishes. In any failure case
			// initViews does nothing else, so googleMap stays null, which onResume and
			// removeMapListeners check for.
			GooglePlayServicesUtil.getErrorDialog(status, this, 1, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).show();
			return false;
		}
		return true;
	}




	MarkerMap<Marker, Boolean> markerVisibility;


	/**
	 * Each call starts a separate background lookup. Its result is written into the marker's
	 * snippet on the main thread.
	 */
	private void fetchAddress(Marker marker) {
		AddressLookupTask task = new AddressLookupTask();
		task.setMarker(marker);
		task.execute();
	}



	private void setMapListeners() {
		// The location source listener is added on every resume, while map gesture listeners are
		// added only in editing mode. removeMapListeners undoes both.
		helper.addListener(this);


		if (showMarkers) {
			googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				@Override
				public void onMapLongClick(LatLng point) {
					clearSelectionAt(point);

				}
			});

			// onMyLocationChange detaches itself after one fix, so re-attaching it here re-centers
			// the camera and places a marker once after each resume.
			googleMap.setOnMyLocationChangeListener(this);
			googleMap.setOnMapClickListener(this);

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition pos) {
				}
			});

			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(final Marker marker) {

					if (markerVisibility == null) {
						LogFacade.error("Marker shouldn't be null!");
						markerVisibility = new MarkerMap<Marker, Boolean>();
					}

					boolean wasInfoWindowVisiable = markerVisibility.get(marker);
					LogFacade.debug("MapActivity: wasInfoWindowVisiable: " + wasInfoWindowVisiable);

					// Flips the stored open flag and hands the marker to the title editor.
					markerVisibility.put(marker, !wasInfoWindowVisiable);
					titleFragment.setMarker(marker);

					LatLng position = marker.getPosition();
					LatLng wantedPosition = adjustForMarker(position);

					// If the camera already sits at the adjusted target, the title field gets
					// focus at once. Otherwise it gets focus after the camera move finishes, and a
					// cancelled move leaves focus unchanged.
					if (wantedPosition.equals(googleMap.getCameraPosition().target)) {
						titleFragment.focusTitleEdit();
					} else {
						googleMap.animateCamera(CameraUpdateFactory.newLatLng(adjustForMarker(position)),
										new GoogleMap.CancelableCallback() {

											@Override
											public void onFinish() {
												titleFragment.focusTitleEdit();
											}

											@Override
											public void onCancel() {
											}
										});
					}
				}
			});

			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					titleFragment.setMarker(marker);
					markerVisibility.put(marker, true);

					// An empty snippet means no address is known yet, for example after a failed
					// lookup, so the lookup is retried. Returning false keeps the map's default
					// click behavior.
					if (StringUtils.isEmpty(marker.getSnippet())) {
						fetchAddress(marker);
					}
					return false;
				}
			});
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		removeMapListeners();
	}


	/**
	 * Converts the marker to screen pixels, moves margin pixels up and converts back. Example: a
	 * marker at y=800 with margin 200 gives the point at y=600. Centering the camera there leaves
	 * the marker 200 px below the center.
	 */
	private LatLng adjustForMarker(LatLng position) {
		Projection projection = googleMap.getProjection();
		Point markerPoint = projection.toScreenLocation(position);
		int margin = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);
		markerPoint.y -= margin;
		position = projection.fromScreenLocation(markerPoint);
		return position;
	}


	private void removeMapListeners() {
		if (helper != null) {
			helper.removeListener(this);
		}
		if (googleMap != null) {
			googleMap.setOnMapLongClickListener(null);
			googleMap.setOnMyLocationChangeListener(null);
			googleMap.setOnMapClickListener(null);
			googleMap.setOnInfoWindowClickListener(null);
		}
	}


	// visibility: 0 hides, 1 shows, 2 toggles the fragment
	public void setFragmentVisibility(Fragment fragment, int visibility) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		switch (visibility) {
		case 1:
			if (fragment.isHidden()) {
				transaction.show(fragment);
			}
			break;
		case 0:
			if (!fragment.isHidden()) {
				transaction.hide(fragment);
			}
			break;

		case 2:
			if (fragment.isHidden()) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
			break;
		}
		transaction.commit();
	}


	@Override
	public void onLocation(Location location) {
		LogFacade.debug("xxxA Your location is=" + location.toString());
	}


	@Override
	public void onMapClick(LatLng point) {
		clearSelectionAt(point);

	}


	/**
	 * Closes every open info window and clears its flag. Calling put on an existing key does not
	 * change the map's structure, so iterating the keySet can continue. A new marker is then
	 * placed at the point.
	 */
	private void clearSelectionAt(LatLng point) {
		boolean cleaned = false;
		for (Marker marker : markerVisibility.keySet()) {

			if (markerVisibility.get(marker)) {
				markerVisibility.put(marker, false);
				marker.hideInfoWindow();
				cleaned = true;
			}
		}

		addNewMarker(point);
	}


	private Marker addNewMarker(LatLng point) {
		// The title is read before clearing, so text typed in the title editor carries over to the
		// new marker.
		String title = titleFragment.getMarkerTitle();

		// Removes every marker from the map and from markerVisibility. Afterwards the only entry
		// is the new marker, marked as open.
		googleMap.clear();
		markerVisibility.clear();

		Marker m = addMarkerAt(point);

		m.setTitle(title);
		markerVisibility.put(m, true);

		LogFacade.info("xxxM addNewMarker Marker window = " + m.isInfoWindowShown());
		hideKeyboard();
		return m;
	}


	private Marker addMarkerAt(LatLng point) {
		Marker marker = googleMap.addMarker(new MarkerOptions()
						.position(point)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_orange)));
		// The lookup starts before the window is shown. When the snippet arrives,
		// refreshInfoWindow redraws the window if it is still open.
		fetchAddress(marker);
		marker.showInfoWindow();

		return marker;
	}


	/**
	 * Runs on a background thread through AddressLookupTask. Joins the lines of the first match
	 * with ", ", for example max index 2 gives "l0, l1, l2". No match or an IOException gives "".
	 */
	private String getAddressText(LatLng point) {
		String addressText = "";


		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(point.latitude, point.longitude, 1);
			if (addresses.size() > 0) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
					sb.append(address.getAddressLine(i)).append(", ");
				}
				sb.append(address.getAddressLine(address.getMaxAddressLineIndex()));
				addressText = sb.toString();
			}

		} catch (IOException e) {
			LogFacade.warning("Error in taking address from location", e);
		}

		return addressText;

	}


	//This redefines the HashMap so it puts the Go button disabled onEmpty or
	// puts the Go button enabled on non empty.
	class MarkerMap<K, V> extends HashMap<K, V> {

		/**
		 * Only put and remove update the Go button. clear, as used in addNewMarker, leaves it as
		 * it is.
		 */
		@Override
		public V put(K key, V value) {
			final V put = super.put(key, value);
			if (!goButton.isEnabled()) {
				goButton.setEnabled(true);
			}
			return put;
		}


		@Override
		public V remove(Object key) {
			final V remove = super.remove(key);
			if (this.size() <= 0) {
				goButton.setEnabled(false);
			}
			return remove;
		}
	}


	/**
	 * setMarker must be called before execute. onPreExecute reads the marker's position on the
	 * main thread, so the background step never touches the Marker itself.
	 */
	private class AddressLookupTask extends AsyncTask<Void, Void, String> {

		Marker marker;

		LatLng position;

		@Override
		protected void onPreExecute() {
			position = marker.getPosition();
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(Void... arg0) {
			return getAddressText(position);
		}


		protected void onPostExecute(String address) {
			super.onPostExecute(address);

			if (StringUtils.isEmpty(address)) {
				// An empty snippet makes the marker-click listener try the lookup again later.
				marker.setSnippet("");
			} else {
				marker.setSnippet(getResources().getString(R.string.map_nearby) + " " + address);
			}


			refreshInfoWindow(marker);
		}


		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}


	/**
	 * An open info window keeps showing its old content, so hiding and reshowing it makes
	 * getInfoWindow run again with the new snippet.
	 */
	private void refreshInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}


	@Override
	public void onMyLocationChange(Location location) {
		LogFacade.debug("xxxMap LocationChanged!");

		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

		// Animates to zoom 17 over 2000 ms. When it finishes, message 0 is posted 1000 ms later
		// and places a marker only in editing mode.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17),
						2000, new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
								final Message msg = Message.obtain(handler, 0,
												latLng);

								handler.sendMessageDelayed(msg, 1000L);
							}

							@Override
							public void onCancel() {
							}
						});

		// Detaches after the first fix, so later fixes do not move the camera. myLocationButton
		// and onResume attach it again.
		googleMap.setOnMyLocationChangeListener(null);

	}


	public void removeMarker(Marker marker) {
		// Removing the last entry disables Go. The clear call then removes every marker from the
		// map, not only this one.
		markerVisibility.remove(marker);
		googleMap.clear();
	}

	/**
	 * The count and items come from the addresses list set by setAddresses, not from
	 * ArrayAdapter's own item storage. getItem formats each item with formatAddress.
	 */
	public class AddressAdapter extends ArrayAdapter<String> {
	    private List<Address> addresses;

	    public AddressAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }

	    public void setAddresses(List<Address> addresses) {
	        this.addresses = addresses;
	        notifyDataSetChanged();
	    }

        @Override
	    public int getCount() {
	        return addresses == null ? 0 : addresses.size();
	    }

	    public Address getAddress(int position) {
	        return addresses.get(position);
	    }

            public String formatAddress(int position) {
                StringBuilder sb = new StringBuilder();
            
                // At most the first three lines; an address may have fewer.
                Address address = addresses.get(position);
                // Example: max index 4 gives "l0, l1, l2", and max index 1 gives "l0, l1".
                for (int i = 0; i <= Math.min(address.getMaxAddressLineIndex(), 2); i++) {
                    sb.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                }
                
                return sb.toString();
            }

	    @Override
	    public String getItem(int position) {
	        String addressDisplay = formatAddress(position);
	        
	        return addressDisplay;
	    }
	}

	/**
	 * Asks for up to three matches. An IOException leaves null, which shows the "no location
	 * found" toast on the main thread.
	 */
	private class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
	    @Override
	    protected List<Address> doInBackground(String... locationName) {
	        Geocoder geocoder = new Geocoder(getBaseContext());
	        List<Address> addresses = null;
	        try {
	            addresses = geocoder.getFromLocationName(locationName[0], 3);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return addresses;
	    }

	    protected void showSearchResults(List<Address> addresses) {

	        if (addresses == null || addresses.size() == 0) {
	            Toast.makeText(getBaseContext(), R.string.map_search_msg_no_location_found, Toast.LENGTH_SHORT).show();
	        } else {
	            suggestionAdapter.setAddresses(addresses);

	            if (itemSelected) {
	                searchText.dismissDropDown();
	            } else {
	            	searchText.showDropDown();
	            }
	        }
	    }

	    @Override
	    protected void onPostExecute(List<Address> addresses) {
	        showSearchResults(addresses);
	    }
	}
}
