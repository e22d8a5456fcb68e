package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens the system share sheet with the invitation text, then closes.
 */
public class TellFriendActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TellFriendHelper(this).share();
		finish();
	}
}
