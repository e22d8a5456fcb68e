/*
 * Turns a proximity screen-off wake lock on or off through one setActive(boolean) call. The
 * constructor chooses a strategy once. If reflection finds both PowerManager flag fields and the
 * public WakeLock.release(int) method, a wake-lock strategy is used; otherwise setActive() does
 * nothing.
 */
package unique.packagename.dialer;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.jalvatra.util.LogFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Handles proximity sensor activation and deactivation.
 */
public class ProximitySensorController {

	private Context context;
	/**
	 * Fixed at construction and never replaced.
	 */
	private ProximityStrategy strategy;

	public ProximitySensorController(Context context) {
		this.context = context;
		chooseStrategy();
	}

	private void chooseStrategy() {
		if (WakeLockProximityStrategy.isSupported()) {
			LogFacade.debug("Using undocumented strategy for proximity sensor");
			strategy = new WakeLockProximityStrategy(context);
		} else {
			strategy = new NoOpProximityStrategy();
		}
	}

	public void setActive(boolean active) {
		strategy.setActive(active);
	}

	private static interface ProximityStrategy {
		void setActive(boolean active);
	}

	private static class NoOpProximityStrategy implements ProximityStrategy {

		@Override
		public void setActive(boolean active) {
			// No proximity handling available
		}

	}

	private static class WakeLockProximityStrategy implements ProximityStrategy {

		/**
		 * These fields are static and shared by every instance. Constructing another
		 * WakeLockProximityStrategy replaces the wake lock held here.
		 */
		private static WakeLock wakeLock;
		private static int screenOffWakeLockFlag;
		private static int waitForNegativeFlag;
		private static Method releaseMethod;

		private Context context;

		public WakeLockProximityStrategy(Context context) {
			this.context = context;

			// The flags must be read before createWakeLock(), which builds the lock from
			// screenOffWakeLockFlag.
			readFlagValues();
			resolveReleaseMethod();
			createWakeLock();
		}

		private void createWakeLock() {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(screenOffWakeLockFlag, "Vippie");
		}

		private void readFlagValues() {
			Field field = getScreenOffWakeLockField();
			if (field != null) {
				try {
					// For a static field the argument to getInt() is ignored. If the read throws,
					// the flag keeps its default of 0.
					screenOffWakeLockFlag = field.getInt(PowerManager.class);
					LogFacade.verbose(String.format("PROXIMITY_SCREEN_OFF_WAKE_LOCK = %d", screenOffWakeLockFlag));
				} catch (Exception e) {
					LogFacade.warning("Error while reading flag value: " + e);
				}
			}
			field = getWaitForNegativeField();
			if (field != null) {
				try {
					waitForNegativeFlag = field.getInt(PowerManager.class);
					LogFacade.verbose(String.format("WAIT_FOR_PROXIMITY_NEGATIVE = %d", waitForNegativeFlag));
				} catch (Exception e) {
					LogFacade.warning("Error while reading flag value: " + e);
				}
			}
		}

		private void resolveReleaseMethod() {
			releaseMethod = getReleaseMethod();
		}

		@Override
		public void setActive(boolean active) {
			if (active) {
				// The isHeld() checks make repeated calls no-ops. This keeps acquire() from
				// stacking on a reference-counted lock.
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} else {
				if (wakeLock.isHeld()) {
					releaseWakeLock();
				}
			}
		}

		private void releaseWakeLock() {
			try {
				// Releases through the reflected release(int), passing waitForNegativeFlag. A
				// failure is only logged, and the lock then stays held.
				releaseMethod.invoke(wakeLock, waitForNegativeFlag);
			} catch (Exception e) {
				LogFacade.error("Error while releasing proximity wakelock: " + e);
			}
		}

		public static boolean isSupported() {
			Field screenOffField = getScreenOffWakeLockField();
			Field waitForNegativeField = getWaitForNegativeField();
			Method release = getReleaseMethod();
			return screenOffField != null && waitForNegativeField != null && release != null;
		}

		private static Field getScreenOffWakeLockField() {
			try {
				// getDeclaredField() sees only fields declared by PowerManager itself, non-public
				// ones included. getMethod() in getReleaseMethod() sees only public methods.
				return PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			} catch (Exception e) {
				LogFacade.warning("PROXIMITY_SCREEN_OFF_WAKE_LOCK obtain error: " + e);
				return null;
			}
		}

		private static Field getWaitForNegativeField() {
			try {
				return PowerManager.class.getDeclaredField("WAIT_FOR_PROXIMITY_NEGATIVE");
			} catch (Exception e) {
				LogFacade.warning("WAIT_FOR_PROXIMITY_NEGATIVE obtain error: " + e);
				return null;
			}
		}

		private static Method getReleaseMethod() {
			try {
				return WakeLock.class.getMethod("release", Integer.TYPE);
			} catch (Exception e) {
				LogFacade.warning("release method obtain error: " + e);
				return null;
			}
		}

	}

}
