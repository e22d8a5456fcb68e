package unique.packagename.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Common type of the app's base activities (TrackedActivity, TrackedListActivity). The nested
 * types are what those activities use unqualified: a no-argument callback and a set of closers run
 * when an activity finishes.
 */
public interface ActivityHost {

	public static interface Callback {
		void run();
	}

	public static interface ActivityCloser {
		void onActivityClosing(Activity activity);
	}

	public static class ListenerSet {
		private final List<ActivityCloser> closers = new ArrayList<ActivityCloser>();

		public synchronized void add(ActivityCloser closer) {
			closers.add(closer);
		}

		public void dispatch(Activity activity) {
			List<ActivityCloser> copy;
			synchronized (this) {
				copy = new ArrayList<ActivityCloser>(closers);
			}
			for (ActivityCloser closer : copy) {
				closer.onActivityClosing(activity);
			}
		}
	}
}
