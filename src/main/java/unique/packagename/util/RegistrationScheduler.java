/*
 * Runs a one-shot delayed callback through an RTC_WAKEUP alarm, caught by a receiver that is
 * registered only while an alarm is pending. schedule builds a broadcast intent limited to this
 * package, carrying a fresh random token and the forceUnregister flag, then registers the inner
 * receiver and sets the alarm. Either cancel or the alarm firing clears the pending intent, the
 * token and the receiver. All state changes happen under the scheduler's monitor. The receiver
 * forwards the flag to the listener only when the broadcast's token equals the one now scheduled,
 * so leftover or foreign broadcasts are dropped.
 */
package unique.packagename.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalvatra.util.LogFacade;

import java.util.Calendar;
import java.util.UUID;

/**
 * Schedules a delayed registration using an alarm broadcast.
 */
public class RegistrationScheduler {

    /**
     * Called from onReceive while the scheduler's monitor is held, after the scheduled state has
     * already been cleared.
     */
    public interface RegistrationListener {
        void onRegistrationTimeout(boolean forceUnregister);
    }

    private final AlarmReceiver receiver = new AlarmReceiver();

    private AlarmManager alarmManager;

    private PendingIntent pendingIntent;

    /**
     * Random UUID identifying the alarm now pending; null when nothing is scheduled.
     */
    private String scheduledToken;

    private Context context;

    private RegistrationListener listener;

    public RegistrationScheduler(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Only one alarm exists at a time: a call made while one is pending is logged and ignored, so
     * the first delay and flag win.
     */
    public synchronized void schedule(long delayMs, boolean forceUnregister) {
        if (pendingIntent == null) {
            try {
                LogFacade.debug(String.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b", delayMs,
                        forceUnregister));
                Calendar calendar = Calendar.getInstance();
                // The delay is cast to int, so it must fit in int milliseconds, about 24.8 days;
                // for example 30000 puts the trigger 30 seconds after now.
                calendar.add(Calendar.MILLISECOND, (int) delayMs);
                Intent intent = new Intent(registrationAction);
                intent.putExtra(EXTRA_FORCE_UNREGISTER, forceUnregister);
                intent.setPackage(context.getPackageName());
                scheduledToken = UUID.randomUUID().toString();
                intent.putExtra(EXTRA_TOKEN, scheduledToken);
                // A fixed request code with FLAG_CANCEL_CURRENT discards any earlier pending
                // intent of the same identity, so only the new token can be delivered.
                pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The receiver is registered before the alarm is set so the broadcast cannot
                // arrive with nobody listening.
                receiver.register();
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } catch (Exception e) {
                LogFacade.warning("RegistrationScheduler register after error: " + e);
                // Resetting state on any failure keeps a later schedule call from being refused as
                // already scheduled.
                clearScheduled();
            }
        } else {
            LogFacade.warning("RegistrationScheduler register schedule request ignored - already scheduled");
        }
    }

    /**
     * Does nothing when no alarm is pending. State is cleared even if AlarmManager.cancel throws,
     * so the scheduler can still schedule again.
     */
    public synchronized void cancel() {
        if (pendingIntent != null) {
            try {
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                LogFacade.warning("RegistrationScheduler registration timer cancel error: " + e);
            }
            clearScheduled();
            LogFacade.debug("RegistrationScheduler registration timer cancelled");
        }
    }

    /**
     * State is cleared before the listener runs, so the listener may schedule a new alarm from
     * inside its callback.
     */
    private synchronized void onTimerFired(boolean forceUnregister) {
        clearScheduled();
        if (listener != null) {
            listener.onRegistrationTimeout(forceUnregister);
        }
    }

    /**
     * Callers hold the monitor. If registering failed, unregister still runs here and its error is
     * only logged.
     */
    private void clearScheduled() {
        pendingIntent = null;
        scheduledToken = null;
        receiver.unregister();
    }

    private class AlarmReceiver extends BroadcastReceiver {

        private void register() {
            try {
                IntentFilter filter = new IntentFilter(RegistrationScheduler.registrationAction);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above the receiver is registered as not exported, so only
                    // broadcasts from inside the app reach it; older levels use the plain
                    // overload.
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
            } catch (Exception e) {
                LogFacade.warning("RegistrationScheduler registering receiver error: " + e);
            }
        }

        private void unregister() {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                LogFacade.warning("RegistrationScheduler unregistering receiver error: " + e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forceUnregister = intent.getBooleanExtra(EXTRA_FORCE_UNREGISTER, false);
            synchronized (RegistrationScheduler.this) {
                // A missing or different token means the broadcast belongs to an alarm that was
                // cancelled or replaced, so it must not trigger the listener.
                if (scheduledToken == null || !scheduledToken.equals(intent.getStringExtra(EXTRA_TOKEN))) {
                    LogFacade.warning("RegistrationScheduler ignored broadcast not matching scheduled alarm");
                    return;
                }
                onTimerFired(forceUnregister);
            }
        }
    }

    /**
     * The action is the class name, and it matches both the intent built in schedule and the
     * filter built in register.
     */
    private final static String registrationAction = RegistrationScheduler.class.getName();

    public static final String EXTRA_FORCE_UNREGISTER = "force_unregister";

    private static final String EXTRA_TOKEN = "scheduled_token";

}
