package unique.packagename.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a thread with its own looper, for handlers that must not run on the main thread.
 */
public class LooperThreadHolder {

	private final HandlerThread thread;

	public LooperThreadHolder() {
		thread = new HandlerThread("LooperThreadHolder");
		thread.start();
	}

	/** Waits until the thread's looper is ready. */
	public Looper getLooper() {
		return thread.getLooper();
	}

	public Thread getThread() {
		return thread;
	}
}
