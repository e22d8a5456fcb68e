/*
 * ListActivity base that keeps a finish-request receiver from onCreate to onDestroy, always
 * registered since it uses the plain FinishRequestHelper, and keeps VippieApplication's foreground
 * flag true while resumed. Unlike TrackedActivity it sends no screen views.
 */
package unique.packagename;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.jalvatra.util.LogFacade;

import unique.packagename.ui.ActivityHost;

/**
 * Base class for activity which has finish request helper and
 * keyboard hiding functionality
 */
public class TrackedListActivity extends ListActivity implements ActivityHost {
	
	private static Callback listener;

	public static void notifyListener() {
		// Copies the static listener once so a concurrent reset cannot null it between the check
		// and the call.
		Callback current = listener;
		if (current != null) {
			current.run();
		}
	}
	private final FinishRequestHelper finishHelper = new FinishRequestHelper();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifyListener();
		finishHelper.attach(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set after super.onResume here and cleared before super.onPause, so it is
		// true only between those calls.
		VippieApplication.setInForeground(true);
	}	

	@Override
	protected void onPause() {
		VippieApplication.setInForeground(false);
		super.onPause();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		finishHelper.detach();		
		super.onDestroy();
	}
	
	protected void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				// A null current focus throws here and is logged by the catch.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			LogFacade.warning("Problem hiding keyboard, will not hide", e);
		}
	}

	public Context getContext() {
		return this;
	}
	
}
