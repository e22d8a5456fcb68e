/*
 * Ties an activity to a receiver for the "unique.packagename.FINISH" broadcast, which finishes the
 * attached activity. attach stores the activity and registers, detach unregisters; both consult
 * shouldRegister, so a subclass must give the same answer at both calls.
 */
package unique.packagename;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalvatra.util.LogFacade;

/**
 * Helper class which finishes activity if requested by broadcast action.
 * Call attach() in onCreate and detach()
 * in onDestroy
 */
public class FinishRequestHelper {

	private final FinishReceiver receiver = new FinishReceiver();
	private Activity activity;

	public void attach(Activity activity) {
		this.activity = activity;
		if (shouldRegister()) {
			registerReceiver();
		}
	}

	public void detach() {
		if (shouldRegister()) {
			unregisterReceiver();
		}
	}

	private void registerReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("unique.packagename.FINISH");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// From API 33 the receiver is registered as not exported, so broadcasts from other
				// apps do not reach it.
				activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
			LogFacade.warning("Error registering finish request receiver");
		}
	}

	private void unregisterReceiver() {
		try {
			// Unregistering a receiver that was never registered throws; the catch logs a warning
			// instead of letting detach fail.
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			LogFacade.warning("Error unregistering finish request receiver");
		}
	}

	protected boolean shouldRegister() {
		return true;
	}

	private class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}
}
