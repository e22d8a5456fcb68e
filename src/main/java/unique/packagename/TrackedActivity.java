/*
 * Base FragmentActivity that hides the soft keyboard by default, uses an RGBA_8888 window, keeps a
 * finish-request receiver from onCreate to onDestroy and reports each resume as a screen view.
 * VippieApplication's foreground flag is true while it is resumed.
 */
package unique.packagename;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import unique.packagename.ui.ActivityHost;

/**
 * Base class for activity which has finish request helper and
 * screen view tracking
 */
public class TrackedActivity extends FragmentActivity implements ActivityHost {

	private static Callback listener;

	public static void notifyListener() {
		// Reading the field once into a local means a change between the null check and run cannot
		// cause a null call.
		Callback current = listener;
		if (current != null) {
			current.run();
		}
	}
	private final FinishRequestHelper finishHelper = new FinishRequestHelper() {
		@Override
		protected boolean shouldRegister() {
			// Delegates to isAllowed, consulted at both attach and detach.
			return isAllowed(this);
		}
	};

	/**
	 * A screen that must outlive a finish request returns false: its helper then never registers.
	 */
	protected boolean isAllowed(FinishRequestHelper helper) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyListener();
		finishHelper.attach(this);
	}
	 
	@Override
	protected void onResume() {
		VippieApplication.setInForeground(true);
		super.onResume();
		trackScreen();
	}

	public void trackScreen() {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// "&cd" is the Analytics screen-name field, set to this class's full name before the app
		// view is sent.
		easyTracker.set("&cd", this.getClass().getName());
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onDestroy() {
		finishHelper.detach();
		super.onDestroy();
	}

	private ListenerSet activityCloser = new ListenerSet();

	@Override
	protected void onPause() {
		super.onPause();
		// activityCloser is dispatched only when the pause ends the activity, not when it is
		// merely covered.
		if (isFinishing()) {
			activityCloser.dispatch(this);
		}
		VippieApplication.setInForeground(false);
	}
}
