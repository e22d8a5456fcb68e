package unique.packagename;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.LogFacade;

/**
 * Base class of the app's screens: tracking and finish request handling from TrackedActivity, plus
 * keyboard hiding and the activity as context.
 */
public class BaseActivity extends TrackedActivity {

	protected void hideKeyboard() {
		hideSoftKeyboard(this);
	}

	/**
	 * Hides the soft keyboard of the activity's focused view; without a focused view nothing
	 * happens.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = activity.getCurrentFocus();
			if (imm != null && focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		} catch (Exception e) {
			LogFacade.warning("Problem hiding keyboard, will not hide", e);
		}
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivityContext() {
		return this;
	}
}
