/*
 * Fragment base that sends an Analytics screen view named after its class on every onStart, and
 * offers keyboard hiding and an attached check for callbacks.
 */
package unique.packagename;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jalvatra.util.LogFacade;

public class TrackedFragment extends Fragment {

	@Override
	public void onStart() {
		super.onStart();
		trackScreen();
	}

	public void trackScreen() {
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", this.getClass().getName());
		easyTracker.send(MapBuilder.createAppView().build());
	}

	protected void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// With no focused view getCurrentFocus returns null; the resulting exception is
				// caught and logged, leaving the keyboard as it is.
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
			}
		} catch (Exception e) {
			LogFacade.warning("Problem hiding keyboard, will not hide", e);
		}
	}

	/**
	 * Callbacks call this first; false means the fragment has no activity to act on, so the caller
	 * should skip its work.
	 */
	public boolean checkAdded(String where) {
		if (isAdded()) {
			return true;
		}
		else {
			LogFacade.error("Can't perform callback action "+where+", fragment "+getClass().getName()+" not added/attached to view");
			return false;
		}
	}
}
