/*
 * On any broadcast it receives, starts SIP registration only when auto-start is enabled in the
 * settings and the application reports registration as both enabled and possible, marking the
 * application as auto-started before registering; otherwise it only logs.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;

public class ServiceAutoStarter extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogFacade.info("ServiceAutoStarter.onReceive()");
		
		if (VippieApplication.getSettings().isServiceAutoStart() && VippieApplication.isRegistrationEnabled() && VippieApplication.isRegistrationPossible())
		{
			LogFacade.info("Register triggered after phone boot");
			VippieApplication.setAutoStarted(true);
			VippieApplication.register();
		}
		else
		{
			LogFacade.info("ServiceAutoStarter - Service service start skipped");
		}
	}
}
