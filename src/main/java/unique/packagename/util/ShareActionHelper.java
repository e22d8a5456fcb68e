/*
 * Holds back a share until the SIP account is registered. For a SEND intent, handleShareIntent
 * creates a progress dialog and posts message 9 to a handler on the looper of the thread that
 * built this object. The handler calls the callback at once if the account is registered;
 * otherwise it shows the dialog and adds a registration listener, whose successful result posts
 * message 9 again. After the callback runs or an error occurs, the listener is removed and the
 * dialog is closed.
 */
package unique.packagename.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;

public class ShareActionHelper {

	private ShareCallback callback;
	private Context context;

	public ShareActionHelper(Context context, ShareCallback callback) {
		this.callback = callback;
		this.context = context;
	}

	private void scheduleShare() {
		handler.sendEmptyMessage(9);
	}

	/**
	 * The handler is created with the object, so the constructor must run on a thread that has a
	 * Looper.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 9:
				try {
					LogFacade.debug("ShareActionHelper handle attachment");

					if (VippieApplication.getSipManager().isRegistered()) {
						LogFacade.debug("ShareActionHelper: register and ready to go!");
						// progressDialog is set only by handleShareIntent, which always posts the
						// first message, so it is non-null here.
						progressDialog.dismiss();
						callback.onShareReady();
						dismissProgress();
					}
					else {
						progressDialog.show();
						waitForRegistration();
					}

				} catch (Exception e) {
					LogFacade.warning("ShareActionHelper Error while handling attachment: ", e);
					dismissProgress();
				}
				break;
			default:
				break;
			}
		};
	};
	ProgressDialog progressDialog;

	private void dismissProgress() {

		removeRegistrationListener();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private ISipManager.SipManagerListener registrationListener =  new ISipManager.SipManagerListener() {

		@Override
		public void onRegistrationStarted(ISipManager manager) {}

		@Override
		public void onReady(ISipManager manger) {}

		@Override
		public void onOpen(ISipManager manager) {}

		@Override
		public void onClose(ISipManager manager) {}

		@Override
		public void onRegistrationResult(ISipManager manager, int statusCode, int regInfoState, String reason) {
			// Only status 200 with a regInfoState other than 200 triggers a retry; any other
			// result only logs and leaves the dialog and listener in place.
			if (statusCode == 200 && regInfoState != 200) {
				scheduleShare();
			} else {
				LogFacade.debug("ShareActionHelper: share failed");
			}
		}
	};

	public void handleShareIntent(Intent intent) {
		if (isShareIntent(intent)) {
			LogFacade.debug("ShareActionHelper: handleShareFromIntentIfProvided");
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Waiting for registration");
			scheduleShare();
		}
	}

	public static boolean isShareIntent(Intent intent){
		String action = intent.getAction();
		intent.getType();
		// Only the action is checked; the MIME type does not affect the result.
		return "android.intent.action.SEND".equals(action);
	}

	private void waitForRegistration() {
		LogFacade.debug("ShareActionHelper waiting until register");
		addRegistrationListener();

		// check in case we already registered
		if (VippieApplication.getSipManager().isRegistered()) {
			scheduleShare();
		}
	}

	private void addRegistrationListener() {
		VippieApplication.getSipManager().addListener(registrationListener);
	}

	private void removeRegistrationListener() {
		VippieApplication.getSipManager().removeListener(registrationListener);
	}

	public interface ShareCallback {
		public void onShareReady();
	}

	public static void copyShareIntent(Intent src, Intent newIntent) {
		String action = src.getAction();
		// Only the action and the EXTRA_STREAM uri are copied; if the stream is missing, the
		// copied extra is null.
		Uri uri = (Uri) src.getParcelableExtra(Intent.EXTRA_STREAM);
		LogFacade.debug("ShareActionHelper: uri: " + uri);
		newIntent.setAction(action);
		newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	}
}
