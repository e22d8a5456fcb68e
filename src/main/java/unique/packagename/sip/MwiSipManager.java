/*
 * Listens for the app's MWI broadcast while a SIP manager is attached and voicemail is enabled in
 * settings. When a broadcast reports waiting messages, it shows a voicemail notification.
 * Attaching the manager registers the receiver through start, and clearing it unregisters the
 * receiver through stop.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.MessageWaitingIndicator;

import unique.packagename.VippieApplication;
import unique.packagename.util.NotificationHelper;

public class MwiSipManager extends MessageWaitingIndicator {

	Context context;

	protected MwiSipManager(final Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onManagerSet(final ISipManager manager) {
		super.onManagerSet(manager);
		start();
	}

	@Override
	public void start() {
		if (VippieApplication.getSettings().isVoicemailEnabled()) {
			// On Android 13 and newer the receiver is registered as not exported, so broadcasts
			// from other apps do not reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mwiReceiver, new IntentFilter("unique.packagename.MWI"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mwiReceiver, new IntentFilter("unique.packagename.MWI"));
			}
		}
	}

	@Override
	protected void onManagerCleared() {
		super.onManagerCleared();
		stop();
	}

	@Override
	public void stop() {
		try {
			// Unregistering a receiver that was never registered, as when voicemail is off,
			// throws. That exception is ignored so stop can run unconditionally.
			context.unregisterReceiver(mwiReceiver);
		} catch (final Exception e) {
			// ignore
		}
	}

	private BroadcastReceiver mwiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String body = intent
					.getStringExtra("EXTRA_MESSAGE_BODY");
			// The count comes from the inherited parseWaiting. Zero or less shows no notification.
			final int waiting = parseWaiting(body);
			if (waiting > 0) {
				NotificationHelper
						.showVoicemailNotification(context, waiting);
			}
		}
	};

}
