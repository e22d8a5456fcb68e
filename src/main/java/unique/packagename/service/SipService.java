/*
 * Runs as a started, bound foreground service hosting the PJSIP stack. onStartCommand either shows
 * a notification described by intent extras or queues an INIT message; INIT, DEINIT and STOP
 * messages run one at a time on a dedicated HandlerThread, so queued init and deinit run one after
 * another. DEINIT is requested through a broadcast built by createDeinitIntent, and after it runs
 * a STOP is queued unless an INIT is waiting; an INIT asked for while a DEINIT is queued is parked
 * in initPending and replayed at the end of deinit.
 */
package unique.packagename.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.jalvatra.media.audio.AudioController;
import com.jalvatra.util.LogFacade;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.service.call.CallServiceStub;
import unique.packagename.service.call.PJSIPManager;
import unique.packagename.service.call.ServiceException;
import unique.packagename.util.ForegroundNotifier;

public class SipService extends Service {
	/**
	 * The same binder instance is returned for every bind.
	 */
	private final CallServiceStub binder = new CallServiceStub();

	private AudioController audioController;

	private ForegroundNotifier notificationHelper;
	private ServiceHandler handler;

	private static final String deinitAction = SipService.class.getName() + ".SERVICE_DEINIT";
	private BroadcastReceiver deinitReceiver;
	/**
	 * Set when INIT is requested while a DEINIT is still queued; deinit consumes it and re-queues
	 * INIT, and scheduleDeinit clears it.
	 */
	private boolean initPending;

	/**
	 * Static, so a lock taken by one service instance is still seen and released by a later
	 * instance.
	 */
	private static WifiManager.WifiLock wifiLock;
	private static WifiManager.WifiLock highPerfWifiLock;

	private HandlerThread handlerThread = null;

	private static final int INIT_SERVICE_MESSAGE = 1;
	private static final int DEINIT_SERVICE_MESSAGE = 2;
	private static final int STOP_SERVICE_MESSAGE = 3;

	/**
	 * Runs on handlerThread's looper, so messages are handled in order and off the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case INIT_SERVICE_MESSAGE:
					init();
					break;
				case DEINIT_SERVICE_MESSAGE:
					deinit();
					// After tearing down, asks to stop the service; scheduleFinish skips this if
					// an INIT is already queued.
					scheduleFinish();
					break;
				case STOP_SERVICE_MESSAGE:
					LogFacade.debug("SipService stopping...");
					stopSelf();
				default:
					break;
			}
		}
	}

	/**
	 * delay is in milliseconds and is passed to sendEmptyMessageDelayed by DeinitReceiver; the
	 * broadcast is only received while the receiver registered by init is active.
	 */
	public static Intent createDeinitIntent(int delay) {
		Intent intent = new Intent(deinitAction);
		intent.putExtra("delay", delay);
		return intent;
	}

	private static final String showNotificationAction = SipService.class.getName() + ".SHOW_NOTIFICATION";

	/**
	 * Sends the request as a startService intent so it reaches onStartCommand; null strings are
	 * left out and read back as null, and activity must be a class name that Class.forName can
	 * load.
	 */
	public static void showNotification(Context ctx, int iconResId, String title, String text, String tickerText,
			String activity, int activityFlags, Bundle activityExtras) {
		Intent intent = new Intent(ctx, SipService.class);
		intent.setAction(showNotificationAction);
		intent.putExtra("icon_res_id", iconResId);
		if (title != null) {
			intent.putExtra("title", title);
		}
		if (text != null) {
			intent.putExtra("text", text);
		}
		if (tickerText != null) {
			intent.putExtra("ticker_text", tickerText);
		}
		if (activity != null) {
			intent.putExtra("activity", activity);
		}
		intent.putExtra("activity_flags", activityFlags);
		if (activityExtras != null) {
			intent.putExtra("activity_extras", activityExtras);
		}
		ctx.startService(intent);
	}

	private void showNotificationFromIntent(Intent intent) {		
		try {
			int iconResId = intent.getIntExtra("icon_res_id", R.drawable.icon_inactive);

			String title = intent.getStringExtra("title");
			String text = intent.getStringExtra("text");
			String tickerText = intent.getStringExtra("ticker_text");

			String activity = intent.getStringExtra("activity");
			// A missing or unknown activity makes Class.forName throw; the catch logs it and no
			// notification call is made.
			Class<?> activityClass = Class.forName(activity);

			int activityFlags = intent.getIntExtra("activity_flags", 0);
			Bundle activityExtras = intent.getBundleExtra("activity_extras");

			notificationHelper.startForegroundNotification(iconResId, title, text, tickerText, activityClass,
					activityFlags, activityExtras);
		} catch (Throwable exception) {
			LogFacade.error("SipService " + "show notification error: " + exception, exception);
		}
	}

	private void registerDeinitReceiver() {
		if (deinitReceiver == null) {
			try {
				// Register deinit action receiver
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(deinitAction);

				deinitReceiver = new DeinitReceiver();
				// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the
				// two-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(deinitReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(deinitReceiver, intentFilter);
				}
			} catch (Exception exception) {
				LogFacade.error("SipService error while registering receiver");
				// Left null so a later init tries to register again.
				deinitReceiver = null;
			}
		}
	}

	private void unregisterDeinitReceiver() {
		if (deinitReceiver != null) {
			try {
				unregisterReceiver(deinitReceiver);
			} catch (Exception exception) {
				LogFacade.error("SipService error while unregistering receiver");
			}
			// Cleared even if unregistering failed, so the next init registers a new receiver.
			deinitReceiver = null;
		}
	}

	private class DeinitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (deinitAction.equals(action)) {
				int delay = intent.getIntExtra("delay", 0);
				scheduleDeinit(delay);
			}
		}
	}

	@Override
	public synchronized void onCreate() {
		LogFacade.info("SipService: onCreate pid: " + android.os.Process.myPid());

		super.onCreate();

		notificationHelper = new ForegroundNotifier(this);

		String title = getString(R.string.app_name);
		// A foreground notification is shown right at creation with the inactive icon and empty
		// text; later show-notification intents call the same method with new content.
		notificationHelper.startForegroundNotification(R.drawable.icon_inactive, title, "", null, DialerTabsActivity.class, 0, null);

		installCrashHandler();

		if (handlerThread == null) {
			handlerThread = new HandlerThread("SipServiceThread");
			handlerThread.start();
		}

		// The handler must exist before onStartCommand runs, since scheduleInit and the other
		// schedulers use it.
		handler = new ServiceHandler(handlerThread.getLooper());
	}

	private synchronized void scheduleInit() {
		// A new INIT cancels a queued STOP so the service is not stopped right after being
		// restarted.
		if (handler.hasMessages(STOP_SERVICE_MESSAGE)) {
			LogFacade.debug("SipService removed FINISH requests");
			handler.removeMessages(STOP_SERVICE_MESSAGE);
		}
		// INIT waits behind a queued, possibly delayed DEINIT; for example with DEINIT queued for
		// 3000 ms and INIT requested at 1000 ms, initPending is set, DEINIT runs at 3000 ms and
		// deinit then queues INIT.
		if (handler.hasMessages(DEINIT_SERVICE_MESSAGE)) {
			initPending = true;
			LogFacade.debug("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else {
			handler.sendEmptyMessage(INIT_SERVICE_MESSAGE);
		}
	}

	private synchronized void scheduleDeinit(int delay) {
		LogFacade.debug("SipService scheduling DEINIT" + " - delay:" + delay);
		// an explicitly requested DEINIT overrides a pending INIT
		initPending = false;
		// Only one DEINIT is kept: a second request while one is queued is dropped, so its delay
		// has no effect.
		if (!handler.hasMessages(DEINIT_SERVICE_MESSAGE)) {
			handler.sendEmptyMessageDelayed(DEINIT_SERVICE_MESSAGE, delay);
			LogFacade.debug("SipService scheduled DEINIT");
		} else {
			LogFacade.error("SipService DEINIT already scheduled");
		}
	}

	private synchronized void scheduleFinish() {
		LogFacade.debug("SipService scheduling FINISH");
		// A queued INIT takes priority over stopping the service.
		if (!handler.hasMessages(INIT_SERVICE_MESSAGE)) {
			handler.sendEmptyMessage(STOP_SERVICE_MESSAGE);
			LogFacade.debug("SipService scheduled finish");
		} else {
			LogFacade.debug("SipService FINISH not scheduled because of pending INIT");
		}
	}

	/**
	 * Logs every frame of the thrown exception's own stack, then hands the crash to the previous
	 * default handler so the usual crash handling still runs.
	 */
	public static class CrashLogHandler implements Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler previousHandler;

		public CrashLogHandler(Thread.UncaughtExceptionHandler previousHandler) {
			this.previousHandler = previousHandler;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (ex != null) {
				StackTraceElement[] trace = ex.getStackTrace();
				if (trace != null) {
					for (StackTraceElement stackTraceElement : trace) {
						LogFacade.error(String.format("%s:%s (%s:%d)", stackTraceElement.getClassName(),
								stackTraceElement.getMethodName(), stackTraceElement.getFileName(),
								stackTraceElement.getLineNumber()));
					}
				}
			}
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			}
		}
	}

	private void installCrashHandler() {
		Thread.UncaughtExceptionHandler previousHandlet = Thread.getDefaultUncaughtExceptionHandler();
		// Returns early when a CrashLogHandler is already the default, so re-creating the service
		// does not chain several of them.
		if (previousHandlet instanceof CrashLogHandler) {
			return;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(previousHandlet));
	}

	private synchronized boolean isInited() {
		return PJSIPManager.isInitialized();
	}

	@Override
	public void onDestroy() {
		LogFacade.verbose("SipService: onDestroy");

		// Called directly on the calling thread here, not through the handler.
		deinit();

		notificationHelper.stopForegroundNotification();

		// Quitting the looper drops any messages still queued.
		handlerThread.quit();
		handlerThread = null;

		super.onDestroy();
		
		LogFacade.verbose("SipService: onDestroy finished");
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogFacade.verbose("SipService: onBind: " + intent);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogFacade.verbose("SipService: onUnbind: " + intent);
		return super.onUnbind(intent);
	}

	private boolean handleNotificationIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (showNotificationAction.equals(action)) {
				showNotificationFromIntent(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * START_STICKY lets the system restart the service after it is killed; such a restart delivers
	 * a null intent, which falls through to scheduleInit.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			LogFacade.verbose("SipService: onStartCommand: " + intent);
			if (!handleNotificationIntent(intent)) {
				scheduleInit();
			}
		} catch (Exception e) {
			LogFacade.error("SipService: onStartCommand error: " + e);
		}
		return START_STICKY;
	}

	private void deinit() {
		try {
			// Wi-Fi locks are released first, even when the stack was never initialized.
			releaseWifiLocks();
			LogFacade.debug("SipService deiniting...");
			unregisterDeinitReceiver();
			if (isInited()) {
				release();
				LogFacade.debug("SipService deinited");
			} else {
				LogFacade.warning("SipService deinit skipped - service not inited");
			}
			// Replays an INIT parked by scheduleInit; because that INIT is then queued, the
			// scheduleFinish call that follows in the handler queues no STOP.
			if (initPending) {
				LogFacade.debug("SipService scheduling waiting INIT");
				initPending = false;
				scheduleInit();
			}
		} catch (Exception e) {
			LogFacade.error("SipService: Error while deiniting:" + e);
		}
	}

	private void init() {

		// The context is handed to PJSIPManager before the initialized check, on every INIT.
		PJSIPManager.setContext(this);
		try {

			if (!isInited()) {
				LogFacade.verbose("SipService: Initializing...");
				acquireWifiLocks();
				// The deinit receiver is registered only here, so deinit broadcasts are not
				// received before init has run.
				registerDeinitReceiver();
				PJSIPManager.createWrapper();
				PJSIPManager.initialize(getApplicationContext());

				startAudio();
				LogFacade.info("SipService: Initialized");
				// Posted to the handler, so the broadcast goes out after the current INIT message
				// has finished.
				broadcastAction("unique.packagename.SERVICE_INITED");
			} else {
				LogFacade.warning("SipService: Already inited");
				broadcastAction("unique.packagename.SERVICE_ALREADY_INITED");
			}
		} catch (ServiceException e) {
			LogFacade.error(e);
		}
		LogFacade.verbose("SipService: Initializing - finished");

	}

	private void startAudio() {
		if (audioController == null) {
			audioController = new AudioController(this);
		}
		audioController.start();
	}

	private void broadcastAction(final String action) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});
	}

	private void release() {
		LogFacade.verbose("SipService: Releasing...");
		stopAudio();
		try {
			PJSIPManager.release();
		} catch (ServiceException e) {
			LogFacade.error(e);
		}
		// The push notification setting chooses which application callback runs after the stack is
		// released.
		if (VippieApplication.getSettings().getPushNotificationsEnabled()) {
			VippieApplication.onReleasedWithDnd();
		} else {
			VippieApplication.onReleasedWithoutDnd();
		}
		LogFacade.verbose("SipService: Releasing - finished");

	}

	private void stopAudio() {
		if (audioController != null) {
			audioController.stop();
		}
	}

	private synchronized void acquireWifiLocks() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiLock == null) {
			try {
				LogFacade.debug("SipService acquiring WIFI_MODE_FULL wifi lock...");
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				// Each lock is created at most once per static field; a failure leaves the field
				// null so the next init tries again.
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
					LogFacade.debug("SipService WIFI_MODE_FULL wifi lock acquired");
				}

			} catch (Exception ex) {
				LogFacade.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + ex);
				wifiLock = null;
			}
		}

		if (highPerfWifiLock == null) {
			// 3 is WifiManager.WIFI_MODE_FULL_HIGH_PERF
			int wifiModeHighPerf = 3;
			try {
				LogFacade.debug("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");

				highPerfWifiLock = wifiManager.createWifiLock(wifiModeHighPerf, VippieApplication.class.getSimpleName());
				if (!highPerfWifiLock.isHeld()) {
					highPerfWifiLock.acquire();
					LogFacade.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}

			} catch (Exception ex) {
				LogFacade.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
				highPerfWifiLock = null;
			}
		}
	}

	private synchronized void releaseWifiLocks() {
		if (wifiLock != null) {
			try {
				// The field is nulled only after a held lock is released; if isHeld is false the
				// field keeps its object and acquireWifiLocks skips creating a new one.
				if (wifiLock.isHeld()) {
					wifiLock.release();
					wifiLock = null;
					LogFacade.debug("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception ex) {
				LogFacade.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + ex);
			}
		}

		if (highPerfWifiLock != null) {
			try {
				if (highPerfWifiLock.isHeld()) {
					highPerfWifiLock.release();
					highPerfWifiLock = null;
					LogFacade.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception ex) {
				LogFacade.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
			}
		}
	}
}
