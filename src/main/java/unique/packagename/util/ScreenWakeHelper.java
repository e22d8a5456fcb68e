/*
 * Window flag helpers show an activity over the lock screen, turn the screen on and keep it on;
 * isKeyguardLocked queries the keyguard through the stored activity.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public class ScreenWakeHelper {

	private Activity activity;

	public ScreenWakeHelper(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Flags are added to the window's existing ones and stay until they are cleared.
	 */
	public static void keepScreenOn(Activity activity) {
		Window window = activity.getWindow();
		window.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void turnScreenOn(Activity activity) {
			Window window = activity.getWindow();
			window.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	public boolean isKeyguardLocked(){
		try {
			// Any exception while querying the keyguard is reported as unlocked.
			KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
			return km.inKeyguardRestrictedInputMode();
		} catch (Exception e) {
			return false;
		}
	}
}
