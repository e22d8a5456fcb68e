/*
 * Posts runnables to a Handler bound to the constructing thread's looper, but only while the
 * guard's checkAdded returns true; otherwise nothing is queued and post returns false.
 */
package unique.packagename.util;

import android.os.Handler;

import unique.packagename.TrackedFragment;

public class GuardedPoster {

	Handler handler = new Handler();
	TrackedFragment guard;

	public GuardedPoster(TrackedFragment guard) {
		this.guard = guard;
	}

	public boolean post(Runnable r, String logFromMethodName) {
		if (this.guard.checkAdded(logFromMethodName)) {
			return this.handler.post(r);
		}
		return false;
	}
}
