/*
 * Lets through one click per id within a time window, using a pending delayed Handler message with
 * that id as the marker that the window is still open; the message itself carries no work.
 */
package unique.packagename.ui.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ClickDebouncer {
	private Handler handler = new Handler();

	public boolean accept(int clickId) {
		if (handler.hasMessages(clickId)) {
			return false;
		}

		scheduleClick(clickId);
		return true;
	}

	private void scheduleClick(int clickId) {
		Message click = handler.obtainMessage(clickId);
		handler.sendMessageDelayed(click, getDelayMillis());
	}

	protected int getDelayMillis() {
		return 500;
	}

	public boolean accept(View sender) {
		return accept(sender.getId());
	}
}
