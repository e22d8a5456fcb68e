/*
 * Receives the legacy push broadcasts and turns them into callbacks. onReceive2 picks a branch by
 * the intent's action: registration results are stored or cleared through C2DMRegistrationHelper,
 * incoming messages go to onMessageReceived, and logout intents go to onLogout. A
 * SERVICE_NOT_AVAILABLE error schedules a RETRY broadcast by alarm. That broadcast comes back
 * through onReceive2, which registers again with the sender id given to the constructor, and each
 * such failure doubles the stored backoff.
 */
package unique.packagename.push.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.jalvatra.util.LogFacade;

import java.io.IOException;

public abstract class C2dmBaseReceiver extends BroadcastReceiver {
	
	/**
	 * Sender id used for every re-registration started by a RETRY broadcast.
	 */
	private final String senderId;

	public C2dmBaseReceiver(String senderId) {
		this.senderId = senderId;
	}

	protected abstract void onMessageReceived(Context context, Intent intent);
	
	public abstract void onRegistrationError(Context context, String errorId);
	
	public void onRegistered(Context context, String registrationId) throws IOException { } //NOPMD
	
	public void onUnregistered(Context context) { }//NOPMD

	/**
	 * Called when a logout intent is received.
	 */
	public void onLogout(Context context) { }

	/**
	 * An action that matches none of the four branches is ignored.
	 */
	public final void onReceive2(Context context, Intent intent) {
		LogFacade.debug("PUSH: C2DMBaseReceiver: intent.getAction(): " + intent.getAction());
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistrationResult(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			onMessageReceived(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RETRY")) {
			C2DMRegistrationHelper.register(context, senderId);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.LOGOUT")) {
			onLogout(context);
		}
	}
	
	private void handleRegistrationResult(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String removed = intent.getStringExtra("unregistered");
		LogFacade.debug("PUSH: dmControl: registrationId = "+registrationId+ //$NON-NLS-1$
				", error = "+error+", removed = "+removed); //$NON-NLS-1$ //$NON-NLS-2$

		// An "unregistered" extra wins over both error and id. The stored id is cleared before
		// subclasses are told.
		if (removed != null) {
			C2DMRegistrationHelper.clearRegistrationId(context);
			onUnregistered(context);
			return;
		} 
		else if (error != null) {
			C2DMRegistrationHelper.clearRegistrationId(context);
			// we are not registered, can try again
			// Registration failed
			LogFacade.error("PUSH: Registration error " + error);
			onRegistrationError(context, error);
			if("SERVICE_NOT_AVAILABLE".equals(error)) {
				// Example: a stored backoff of 1000 ms sets the alarm 1000 ms of elapsed time from
				// now and stores 2000 ms for the next failure. ELAPSED_REALTIME counts time spent
				// asleep but does not wake the device.
				long backoff = C2DMRegistrationHelper.getBackoff(context);
				LogFacade.debug("PUSH: Scheduling registration retry, backoff = " + backoff);
				Intent retryIntent = new Intent("com.google.android.c2dm.intent.RETRY");
				// Request code 0 and the same action are used each time, so a later failure's
				// alarm replaces an earlier pending one rather than adding another.
				final PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
				
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff,
						             retryPIntent);
				
				// Next retry should wait longer.
				backoff *= 2;
				C2DMRegistrationHelper.setBackoff(context, backoff);
			}
		} 
		else {
			try {
				// The id is stored only after onRegistered returns normally. If it throws
				// IOException, the id is logged and not saved.
				onRegistered(context, registrationId);
				C2DMRegistrationHelper.setRegistrationId(context, registrationId);
			} catch (IOException ex) {
				LogFacade.error("PUSH: Registration error " + ex.getMessage());
			}
		}
	}
}
