/*
 * Background service that ties the XMPP connection to its own lifetime. On creation it builds an
 * XmppStorage over the app database and default shared preferences, registers it as a connection
 * listener and connects. On destruction it disconnects. It offers no binding, so it can only be
 * started.
 */
package unique.packagename.service.xmpp.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalvatra.util.LogFacade;

import unique.packagename.VippieApplication;
import unique.packagename.DatabaseHelper;

public class XmppService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();

		LogFacade.debug("XMPP service - started");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		XmppStorage storage = new XmppStorage(DatabaseHelper.getDatabase(), preferences);

		// The listener is added before connect() so that it is already attached when this
		// connection attempt reports events.
		VippieApplication.getXmppManager().addConnectionListener(storage);
		VippieApplication.getXmppManager().connect();
	}

	@Override
	public void onDestroy() {
		VippieApplication.getXmppManager().disconnect();

		LogFacade.debug("XMPP service - stopped");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
