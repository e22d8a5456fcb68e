package unique.packagename;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Base class of the preference screens: finish request handling and the foreground flag, as the
 * other base activities have.
 */
public class BasePreferenceActivity extends PreferenceActivity {

	private final FinishRequestHelper finishHelper = new FinishRequestHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishHelper.attach(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VippieApplication.setInForeground(true);
	}

	@Override
	protected void onPause() {
		VippieApplication.setInForeground(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		finishHelper.detach();
		super.onDestroy();
	}

	/** The activity itself, for toasts and activities started from it. */
	public Context launchContext() {
		return this;
	}
}
