package unique.packagename.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.jalvatra.util.LogFacade;

/**
 * An indeterminate progress dialog over an activity, shown while a request runs.
 */
public class ProgressDialogHelper {

	private static final long HIDE_DELAY_MS = 500;

	private final Activity activity;
	private final Handler handler = new Handler();
	private ProgressDialog dialog;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public ProgressDialogHelper(Activity activity) {
		this.activity = activity;
	}

	/** Callers may be on a worker thread: the dialog is made and shown on the main thread. */
	public void show() {
		handler.removeCallbacks(hideTask);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog == null) {
					dialog = new ProgressDialog(activity);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
				}
				if (!dialog.isShowing() && !activity.isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/** Hides the dialog a moment later, so a quick show/hide does not flicker. */
	public void scheduleHide() {
		handler.removeCallbacks(hideTask);
		handler.postDelayed(hideTask, HIDE_DELAY_MS);
	}

	public void hide() {
		handler.removeCallbacksAndMessages(null);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			LogFacade.warning("ProgressDialogHelper: dialog not dismissed", e);
		}
	}
}
