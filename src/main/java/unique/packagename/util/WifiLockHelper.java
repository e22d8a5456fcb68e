/*
 * Holds two process-wide Wi-Fi locks, one in full mode and one in high-performance mode, in static
 * fields, so acquire and release calls from anywhere refer to the same locks. Both methods are
 * synchronized on the class, so they never interleave.
 */
package unique.packagename.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;

public class WifiLockHelper {

	private static WifiManager.WifiLock fullWifiLock;
	private static WifiManager.WifiLock highPerfWifiLock;

	public static synchronized void acquireWifiLocks(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A non-null field means the lock was already created, so repeated acquire calls do
		// nothing; on failure the field is reset to null so the next call tries again.
		if (null == fullWifiLock) {
			try {
				LogFacade.debug("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
				fullWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						VippieApplication.class.getSimpleName());
				if (!fullWifiLock.isHeld()) {
					fullWifiLock.acquire();
					LogFacade.debug("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				LogFacade.error("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: " + e);
				fullWifiLock = null;
			}
		}

		if (null == highPerfWifiLock) {
			try {
				LogFacade.debug("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				highPerfWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						VippieApplication.class.getSimpleName());

				if (!highPerfWifiLock.isHeld()) {
					highPerfWifiLock.acquire();
					LogFacade.debug("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				LogFacade.error("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
				highPerfWifiLock = null;
			}
		}
	}

	public static synchronized void releaseWifiLocks() {
		if (null != fullWifiLock) {
			try {
				// The field is cleared only after a successful release. A lock that exists but is
				// not held stays in the field, so later acquire calls skip it and do not acquire
				// it again.
				if (fullWifiLock.isHeld()) {
					fullWifiLock.release();
					fullWifiLock = null;
					LogFacade.debug("WifiLockHelper WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				LogFacade.error("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: " + e);
			}
		}

		if (null != highPerfWifiLock) {
			try {
				if (highPerfWifiLock.isHeld()) {
					highPerfWifiLock.release();
					highPerfWifiLock = null;
					LogFacade.debug("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				LogFacade.error("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
			}
		}
	}
}
