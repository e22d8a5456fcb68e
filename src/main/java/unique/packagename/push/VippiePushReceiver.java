/*
 * Handles push messages and registration callbacks from the C2DM base receiver. When a push
 * arrives with push notifications enabled, it records whether the session was started by the push,
 * triggers SIP registration and launches PushNotificationActivity with the push kind and a copy of
 * selected extras. A new registration id is posted to the server's push endpoint on a background
 * thread and saved in settings only when the reply is "200". Unregister and logout post the static
 * registrationId field the same way. refreshC2dmRegistration starts or stops C2DM registration
 * according to a flag.
 */
package unique.packagename.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.push.c2dm.C2DMRegistrationHelper;
import unique.packagename.push.c2dm.C2dmBaseReceiver;
import unique.packagename.settings.SettingsManager;

public class VippiePushReceiver extends C2dmBaseReceiver 
{
	/**
	 * Static and read by the unregister and logout threads. The onRegistered parameter of the same
	 * name shadows it, and no code here assigns it after initialization.
	 */
	public static String registrationId= "NULL";

	public VippiePushReceiver() 
	{
		super("YOUR_SENDER_ID");
		LogFacade.debug("PUSH: VippiePushReceiver(YOUR_SENDER_ID)");
	}
	
	@Override
	public void onRegistrationError(Context context, String errorId) 
	{
		LogFacade.debug("PUSH: VippiePushReceiver: onError");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LogFacade.debug("PUSH: VippiePushReceiver: onReceive");
		super.onReceive2(context, intent);
	}

	@Override
	protected void onMessageReceived(Context context, Intent intent) 
	{
		boolean alreadyRegistered = false;
		LogFacade.debug("PUSH: VippiePushReceiver: onMessage()");
		// Read before register() below, so it reflects whether SIP was registered when the push
		// arrived.
		alreadyRegistered = isAlreadyRegistered(); 
		// With push turned off in settings, the push is handed to ignorePush and no dialog is
		// shown.
		if(!VippieApplication.getSettings().getPushNotificationsEnabled())
		{
			VippieApplication.ignorePush();
			return;
		}
		logIntentExtras(intent);
		
		
		LogFacade.debug("Softphone Push reciever calling register");

		// A push that arrives while SIP is unregistered marks the session push-started.
		// PushNotificationActivity.finishPushActivity later uses this mark to exit or to report
		// completion.
		VippieApplication.getSipManager().setStartedFromPush(!alreadyRegistered);
		VippieApplication.register();

		int pushNotificationType = PushIntentUtils.getPushKind(intent);

		// NEW_TASK is needed to start an activity from a non-activity context. The custom action
		// makes the dialog set fromPushIntent to true.
		Intent callerIntent = new Intent(VippieApplication.getContext(), PushNotificationActivity.class);
		callerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		callerIntent.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
		callerIntent.putExtra("push_notification_type", pushNotificationType);
		callerIntent.putExtra("key", intent.getStringExtra("key"));
		callerIntent.putExtra("caller", intent.getStringExtra("caller"));
		callerIntent.putExtra("cl", intent.getStringExtra("cl"));
		callerIntent.putExtra("cdn", intent.getStringExtra("cdn"));
		callerIntent.putExtra("ci", intent.getStringExtra("ci"));
		callerIntent.putExtra("ct", intent.getStringExtra("ct"));
		callerIntent.putExtra("message", intent.getStringExtra("message"));
		callerIntent.putExtra("id", intent.getStringExtra("id"));
		callerIntent.putExtra("type", intent.getStringExtra("type"));
		callerIntent.putExtra("os", intent.getStringExtra("os"));
		VippieApplication.launchIntent(callerIntent);
		
		// Even when SIP is already registered, the dialog is still launched; the log line and
		// toast only report the case.
		if (alreadyRegistered)
		{
			LogFacade.error("VippiePushReceiver: push should be dissmissed, reason: registered or registering");
			Toast.makeText(
					context,
					"The server is too clever, incoming call push  dissmissed, reason: registered or registering",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean isAlreadyRegistered() 
	{
		if (VippieApplication.getSipManager().isRegistered())
		{
			return true;
		}
		return false;
	}

	private void logIntentExtras(Intent intent) 
	{
		Set<String> keys = intent.getExtras().keySet();
		for (String key : keys) 
		{
			LogFacade.info("PUSH: extra " + key);
		}
	}

	@Override
	public void onRegistered(Context context, final String registrationId) throws IOException
	{

		LogFacade.info("PUSH: VippiePushReceiver: onRegistered()");
		super.onRegistered(context, registrationId);
		
		LogFacade.info("PUSH: onReceive");
		LogFacade.info("PUSH: RegistrationID: " + registrationId);
		LogFacade.info("PUSH: RegistrationID lenght: " + registrationId.length());
		// The comparison and the HTTP post run off the calling thread. The id is sent only when it
		// differs from the one saved after the last successful post.
		new Thread() 
		{
			@Override
			public void run() 
			{
				if (!VippieApplication.getSettings().getSettingsManager().get("settings_key_push_reg_id").getValue().equals(registrationId))
				{
					LogFacade.info("PUSH: RegistrationID: changed, sending to ws");
					registerWithPushService(registrationId);
				}else{
					LogFacade.info("PUSH: RegistrationID: id not chanaged don't send to ws");
				}				
			}
		}.start();
	}

	private boolean registerWithPushService(String key)
	{
		LogFacade.debug("PUSH: VippiePushReceiver: registerInPushWebService()");
		// Starts false and becomes true only when the server answers "200". Any exception,
		// including a null response, leaves it false.
		boolean result = !true;
			
		String url = PJSIPWrapper.getServerUrl() + "/pn.ashx";

		FastPostHttp http = new FastPostHttp();
		String response = null;

		List<NameValuePair> nameValuePairs = 
				new ArrayList<NameValuePair>(2);
				
		Settings settings = VippieApplication.getSettings();
		
		nameValuePairs.add(new BasicNameValuePair("l",
				settings.getLogin()));
		nameValuePairs.add(new BasicNameValuePair("p",
				(settings.getPassword())));
		nameValuePairs.add(new BasicNameValuePair("dt", key));
		nameValuePairs.add(new BasicNameValuePair("t", "p"));
		try {
			response = http.post(nameValuePairs, url);
			
			if(response.equals("200"))
			{
				//save current reg id
				SettingsManager settingsManager = VippieApplication.getSettings().getSettingsManager();
				// Saving the id here is what lets onRegistered skip the post when the same id
				// comes back later.
				settingsManager.get("settings_key_push_reg_id").setValue(key);
				settingsManager.save();
				result = !result;
			}
			LogFacade.info("PUSH: Response: " + response);

		} catch (Exception e) {
			LogFacade.warning("PUSH: Error registering for push ", e);
		}
		return result;
	}

	@Override
	public void onUnregistered(Context context) 
	{
		LogFacade.debug("PUSH: VippiePushReceiver: onUnregistered()");
		
		//here we need to unregister the clientID
		new Thread() 
		{
			@Override
			public void run() 
			{
				registerWithPushService(registrationId);
			}
		}.start();
		super.onUnregistered(context);
	}

	@Override
	public void onLogout(final Context context) 
	{
		LogFacade.debug("PUSH: VippiePushReceiver: onLogoutUnregistered()");
		
		//here we need to unregister the clientID
		new Thread() 
		{
			@Override
			public void run() 
			{
				boolean logoutState = registerWithPushService(registrationId);
				// The post result is broadcast as logout_state so a listener for this action
				// learns whether the server call succeeded.
				Intent intent = new Intent("com.google.android.c2dm.intent.LOGOUT_CALLBACK");
				intent.putExtra("logout_state", logoutState);
				context.sendBroadcast(intent);
			}
		}.start();
		
		super.onLogout(context);
		
	}
	
	public static void refreshC2dmRegistration(Context context, boolean enablePushNotifications) 
	{
		LogFacade.debug("PUSH: VippiePushReceiver: refreshAppC2DMRegistrationState()");
		// Below API level 8 the method returns without changing registration.
		if (Build.VERSION.SDK_INT < 8) 
		{
			return;
		}
			
		// true registers with the sender id, and false unregisters.
		if(enablePushNotifications)
		{
			LogFacade.debug("PUSH: " + C2DMRegistrationHelper.getRegistrationId(context));
			C2DMRegistrationHelper.register(context, "YOUR_SENDER_ID");
		}else{
			C2DMRegistrationHelper.unregister(context);
		}
	}
}
