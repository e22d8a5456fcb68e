/*
 * Holds a partial CPU wake lock for a bounded time: acquireFor takes the lock and arms a one-shot
 * Timer whose task calls release after the timeout, and a later acquireFor replaces any armed
 * timer. The wake lock, timer and task fields are touched from the caller and from the timer
 * thread, under the instance monitor. release drops every outstanding hold and then discards the
 * lock object once it is no longer held, so the next acquisition builds a fresh one.
 */
package unique.packagename.service;

import android.content.Context;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import com.jalvatra.util.LogFacade;

public class CpuWakeLock {
	private PowerManager.WakeLock wakeLock;
	private Timer releaseTimer;
	private TimerTask releaseTask;
	private Context context;

	public CpuWakeLock(Context context) {
		this.context = context;
	}

	/**
	 * Each call adds one hold to the reference-counted lock and restarts the timeout from now; for
	 * example acquireFor(5000) followed one second later by acquireFor(2000) releases all holds at
	 * about three seconds. Errors are logged, not thrown.
	 */
	public synchronized void acquireFor(long timeout) {
		LogFacade.verbose(String.format("CpuWakeLock acquiring for %d ms...", timeout));

		try {
			initWakeLock();
			wakeLock.acquire();
			LogFacade.debug("CpuWakeLock acquired");
			scheduleRelease(timeout);
		} catch (Exception ex) {
			LogFacade.warning("CpuWakeLock error acquiring wake lock: " + ex);
		}
	}

	private synchronized void scheduleRelease(long timeout) {
		cancelReleaseTimer();

		LogFacade.verbose("CpuWakeLock scheduling relase timer...");

		releaseTimer = new Timer();

		releaseTask = new TimerTask() {
			@Override
			public void run() {
				onReleaseTimer(this);
			}

		};

		try {
			releaseTimer.schedule(releaseTask, timeout);
			LogFacade.debug(String.format("CpuWakeLock relase timer scheduled for %d ms", timeout));

		} catch (Exception e) {
			LogFacade.warning("CpuWakeLock release timer schedule error: " + e);
			clearTimer();
		}
	}

	private synchronized void cancelReleaseTimer() {
		LogFacade.verbose("CpuWakeLock cancelling relase timer");

		if (releaseTimer != null) {
			try {
				releaseTimer.cancel();
				LogFacade.debug("CpuWakeLock relase timer cancelled");
			} catch (Exception e) {
				LogFacade.warning("CpuWakeLock relase timer cancel error: " + e);
			}
			clearTimer();
		} else {
			LogFacade.verbose("CpuWakeLock no relase timer scheduled");
		}
	}

	private void clearTimer() {
		releaseTimer = null;
		releaseTask = null;
	}

	private synchronized void onReleaseTimer(TimerTask task) {
		// The task passes itself in, so a task that fires after being replaced by a newer one
		// finds releaseTask pointing elsewhere and does nothing.
		if (task == releaseTask) {
			LogFacade.verbose("CpuWakeLock relase timer launched");
			cancelReleaseTimer();
			release();
		}
	}

	private void initWakeLock() {
		// Created lazily, and again after release has cleared the field.
		if (wakeLock == null) {
			LogFacade.verbose("CpuWakeLock initializing");
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vippie");
		}
	}

	private void clearReleasedWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock = null;
		}

	}

	public synchronized void release() {
		LogFacade.verbose("CpuWakeLock: releasing wake lock until ref count is zero");

		if (wakeLock != null) {
			try {
				// Looping is needed because the lock is reference counted: one release per earlier
				// acquire must happen before isHeld turns false.
				while (wakeLock.isHeld()) {
					wakeLock.release();
				}
				LogFacade.info("CpuWakeLock: wake lock released");
			} catch (Exception ex) {
				LogFacade.warning("CpuWakeLock error releasing wake lock: " + ex);
			}
			// Runs even if releasing threw; the field is kept if the lock is still held.
			clearReleasedWakeLock();
			cancelReleaseTimer();
		} else {
			LogFacade.verbose("CpuWakeLock: no wake lock");
		}
	}
}
