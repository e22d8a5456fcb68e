/*
 * Lets the user retitle or delete one map marker handed in through setMarker. Each keystroke in
 * the edit field is copied to the marker's title, and if the marker's info window is open it is
 * hidden and shown again so the new text appears. The delete button removes the marker from the
 * map; when the host is MapActivity, it also asks the activity to hide this fragment and drop the
 * marker. Showing the fragment focuses the field and forces the soft keyboard open, and hiding it
 * closes the keyboard. setMarker writes to titleEdit, so it must run after onCreateView.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class EditMarkerTitleFragment extends Fragment {

	private EditText titleEdit;
	private ImageButton deleteButton;
	private Marker marker;
	private Fragment fragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Stored so the anonymous click listener can hand this fragment to MapActivity.
		fragment = this;
		
		View view = inflater.inflate(R.layout.map_edittitle_fragment, container, false);

		titleEdit = (EditText) view.findViewById(R.id.map_edittitle_edit);
		deleteButton = (ImageButton) view.findViewById(R.id.map_edittitle_delete);

		setupDeleteButton();
		setupTitleWatcher(titleEdit);

		return view;
	}

	private void setupDeleteButton() {
		deleteButton.setOnClickListener(new OnClickListener() {
			
			Activity activity;

			// Called right after construction, so the listener keeps the activity that was
			// attached when the button was set up, not the one present at click time.
			public OnClickListener init() {
				activity = getActivity();
				
				return this;
			}
			
			@Override
			public void onClick(View v) {
				if(marker!=null){
					marker.remove();
					if(activity instanceof MapActivity){
						MapActivity mapActivity = (MapActivity) activity;
						mapActivity.setFragmentVisibility(fragment, 0);
						mapActivity.removeMarker(marker);
					}
					// Clearing marker turns later clicks and text edits into no-ops until
					// setMarker supplies another marker.
					marker = null;
				}
				
			}
		}.init()); 
	}

	private void setupTitleWatcher(EditText table) {
		table.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (marker != null) {
					marker.setTitle(s.toString());
					if (marker.isInfoWindowShown()) { //refresh window
						refreshInfoWindow(marker);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void refreshInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
		if(marker!=null){
			// A null or empty title, as judged by StringUtils.isEmpty, becomes "".
			String oldTitle = StringUtils.isEmpty(marker.getTitle()) ? "" : marker.getTitle();
			// Because marker is already assigned, setText("") briefly sets the marker title to ""
			// through the watcher. The append then restores the old title and leaves the cursor
			// after it.
			titleEdit.setText("");
			titleEdit.append(oldTitle);
		}
	}

	public String getMarkerTitle() {
		return marker == null ? "" : marker.getTitle();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			focusTitleEdit();
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		}
	}

	public void focusTitleEdit() {
		titleEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
