package unique.packagename.presence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.service.CpuWakeLock;

/**
 * Application Background Handler, which will dispatch app state events into
 * PresenceSubscriber. When the application goes into background, it sets an
 * alarm timer to fire after a fixed delay, at which point it dispatches
 * unsubscribe and holds a CpuWakeLock for a moment. When the application
 * returns to foreground, the alarm timer is cancelled and it subscribes again.
 */
public class AppBackgroundHandler {

    /** Subscriber handling the presence resource list */
    private PresenceSubscriber subscriber;
    
    /** Quick flag to determine if handler is active */
    private boolean active;
    
    /** Simple context, required for timer operations */
    private Context context;
    
    /** Alarm manager for scheduling sending unsubcsribes in background */
    private AlarmManager alarmManager;
    
    /** Current alarm intent, responsible fo sending unsubscrbe */
    private PendingIntent alarmIntent;
    
    /**
     * This wake lock is held briefly after the unsubscribe alarm fires, and released in stop.
     */
    private CpuWakeLock subscriptionService;

    private final UnsubscribeReceiver receiver = new UnsubscribeReceiver();

  
    /** Listener for app backgrounding */
    VippieApplication.AppStateListener appStateListener = new VippieApplication.AppStateListener() {
        @Override
        public void onForegroundChanged(boolean inForeground) {
            // Events are ignored unless start has been called and stop has not.
            if (active) {
                if (inForeground) {
                    onForegrounded();
                } else {
                    onBackgrounded();
                }
            }
        };
    };

    /** When app comes to foreground, cancel timer and subscribe */
    private synchronized void onForegrounded() {
        // A pending alarm is cancelled first, so it cannot unsubscribe right after the new
        // subscribe.
        cancelUnsubscribeTimer();
        subscribe();
    }

    private synchronized void subscribe() {
        LogFacade.debug("AppBackgroundHandler subscribing...");
        subscriber.subscribeToResourceList();
    }

    /** When app is going to background, start timer */
    private synchronized void onBackgrounded() {
        // The delay is 5000 ms. Returning to the foreground within 5 s cancels the unsubscribe.
        long backgroundDelay=5000;
        // startUnsubscribeTimer refuses to start while alarmIntent is set, so the old one must be
        // cleared first.
        cancelUnsubscribeTimer();
        startUnsubscribeTimer(backgroundDelay);
    }

    /** Cancel pending unsubscribe timer */
    private void cancelUnsubscribeTimer() {
        if (alarmIntent != null) {
            try {
                alarmManager.cancel(alarmIntent);
            } catch (Exception e) {
                LogFacade.error("AppBackgroundHandler cancel alarm intent error: " + e);
            }
            // This is cleared even if cancel threw, so a later timer can start.
            alarmIntent = null;
            LogFacade.debug("AppBackgroundHandler current unsubscribe timer cancelled");
        }
    }

    /** Schedules the unsubscribe alarm after the given delay */
    private void startUnsubscribeTimer(long delay) {
        if (alarmIntent == null) {
            try {
                LogFacade.debug(String.format("AppBackgroundHandler unsubscribe will occur in %d ms", delay));
                Calendar time = Calendar.getInstance();
                // The int cast keeps any delay below about 24 days intact.
                time.add(Calendar.MILLISECOND, (int) delay);
                Intent intent = new Intent(receiverAction);
                // The fixed request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent for the same action.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // RTC_WAKEUP fires at wall-clock time even while the device sleeps. alarmIntent
                // stays set after the alarm fires, and only cancelUnsubscribeTimer clears it.
                alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
                alarmIntent = pendingIntent;
            } catch (Exception e) {
                LogFacade.error("AppBackgroundHandler start timer error: " + e);
                // If scheduling fails, no unsubscribe happens for this backgrounding.
                alarmIntent = null;
            }
        } else {
            LogFacade.error("AppBackgroundHandler unsubscribe timer start interrupted - already started");
        }
    }

    /** Occurs when unsubscribe was not cancelled and timer has passed */
    private void unsubscribe() {
        LogFacade.debug("AppBackgroundHandler unsubscribing...");
        subscriber.unsubscribeFromResourceList();
    }

    /** Intent action for executing unsubcribre action */
    public final static String receiverAction = UnsubscribeReceiver.class.getName();

    /** Manages operations with unsubscribing user from presence lists. */
    private class UnsubscribeReceiver extends BroadcastReceiver {

        private void register() {
            try {
                IntentFilter filter = new IntentFilter(receiverAction);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            } catch (Exception e) {
                LogFacade.error("ApplicationBackgroundSubscribeHandler registering receiver error: "
                        + e);
            }
        }

        private void unregister() {
            try {
                // Unregistering a receiver that was never registered throws. That exception is
                // logged and ignored.
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                LogFacade.error("ApplicationBackgroundSubscribeHandler unregistering receiver error: "
                        + e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            unsubscribe();
            // The lock is held for 10 000 ms after unsubscribe is dispatched.
            subscriptionService.acquireFor(TimeUnit.SECONDS.toMillis(10));
           
        }

    }

    /**
     * The constructor only stores dependencies. Events are handled after start.
     */
    public AppBackgroundHandler(Context context, PresenceSubscriber subscriber) {
        this.subscriber = subscriber;
        active = false;
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        subscriptionService = new CpuWakeLock(context);
    }

    public void start() {
        active = true;
        setAppListener();
        receiver.register();
    }

    public void stop() {
        active = false;
        cancelUnsubscribeTimer();
        clearAppListener();
        receiver.unregister();
        subscriptionService.release();
    }

    private void clearAppListener() {
        // The application keeps a single listener slot. This clears it even if another listener
        // was set after start.
        VippieApplication.setAppStateListener(null);
    }

    private void setAppListener() {
        VippieApplication.setAppStateListener(appStateListener);
    }
    
    public boolean isForeground(){
        return VippieApplication.isInForeground();
    }
    
}
