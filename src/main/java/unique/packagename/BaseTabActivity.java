package unique.packagename;

import android.app.TabActivity;
import android.os.Bundle;

/**
 * Base class of the tab host screen: finish request handling and the foreground flag, as the other
 * base activities have.
 */
public class BaseTabActivity extends TabActivity {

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
}
