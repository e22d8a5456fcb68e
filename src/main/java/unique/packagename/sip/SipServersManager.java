/*
 * Keeps the prefix-to-server list and an optional TURN server, both read from a balancing
 * endpoint's JSON, and applies them to the settings. On the push path, init loads the cached JSON;
 * otherwise it starts a background sync. The sync posts to the endpoint, uses the cached file when
 * the reply is short, parses the JSON and saves it. Its callback then runs checkServerChange,
 * which writes the TURN and SIP server settings and re-registers when any of them changed.
 * getServerForNumber picks the entry with the longest matching prefix, and static helpers format
 * caller URIs.
 */
package unique.packagename.sip;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.BooleanCallback;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.ListenerThread;
import unique.packagename.settings.SettingsManager;
import unique.packagename.util.StringUtils;

public class SipServersManager {

	/**
	 * Built once when the class loads, from the wrapper's server URL.
	 */
	private static final String serversUrl = PJSIPWrapper.getServerUrl()
			+ "/balancing.ashx";

	// prefix marking calls to GSM numbers
	public static final String GSM_CALL_PREFIX = "int";
	/**
	 * Static, so every instance shares one list. applyServers replaces the list and reset()
	 * empties it.
	 */
	private static volatile ArrayList<ServerItem> servers = new ArrayList<ServerItem>();
	/**
	 * Static host with ":3480" appended by parseTurnServer; null means the JSON had no "turn"
	 * entry, and checkServerChange then disables TURN.
	 */
	private static String turnServer;
	/**
	 * Incremented by requestSync and set back to 0 at the end of checkServerChange.
	 */
	private int serverCounter = 0;
	private Context context;
	private Boolean success;
	/**
	 * Guarded by syncLock, so only one sync thread runs at a time; later requests are dropped
	 * while it is set.
	 */
	private Boolean syncInProgress = false;
	private final Object syncLock = new Object();

	public static class ServerItem {
		private String prefix;
		private String dns;

		public ServerItem(String aPrefix, String aDns) {
			prefix = aPrefix;
			dns = aDns;

		}

		public String getPrefix() {
			return prefix;
		}

		public String getDns() {
			return dns;
		}

		@Override
		public String toString() {
			return "ServerItem: " + getPrefix() + " " + getDns();
		}
	}

	private class ServersSyncThread extends ListenerThread {

		@Override
		public void run() {
			Boolean success = false;
			try {
				// The finally makes the callback run even when loading throws, so syncInProgress
				// is cleared and later syncs are not blocked.
				success = loadServersFromWeb();
			} finally {
				callback.onResult(success);
			}
		}
	}
	
	public static boolean isOffnetOrVoicemailNumber(String strippedNumber){
		boolean result = false;
		String start = "sip:";
		// Takes the user part between "sip:" and the first "@", e.g. "sip:int4812@host" gives
		// "int4812", which counts as a GSM number. The input needs an "@" after that start;
		// without "sip:", indexOf gives -1 and the cut starts at index 3.
		String strippedNumber2 =  strippedNumber.substring(strippedNumber.indexOf(start) + start.length(),strippedNumber.indexOf("@"));
		
		if(strippedNumber2.contains("950msg")){
			result = true;
		}
		
		if(strippedNumber2.equals("750")){
			result = true;
		}
		
		if(strippedNumber2.startsWith(GSM_CALL_PREFIX)){ //gsm number
			result = true;
		}
				
		LogFacade.info("SipServersManager.isOffnetOrVoicemailNumber(): number:"+ strippedNumber2 + " ? : " + " (" + result + ")");
		return result;
	}

	public SipServersManager(Context context) {
		this.context = context;
		serverCounter = 0;
	}

	public int init(Boolean fromPush) {
		LogFacade.info("SipServersManager called init(), serverCounter: "
				+ serverCounter);
		if (fromPush) {
			// The push path uses only the cached file. If parsing fails, the current list and TURN
			// server are kept.
			String jsonData = readCachedServers();
			try {
				applyServers(jsonData);
			} catch (JSONException e) {
				LogFacade.error(
						"SipServersManager: problem parsing servers for push",
						e);
			}

		} else {
			requestSync();
		}
		return 0;
	}

	// this is threadsafe
	private synchronized void requestSync() {

		serverCounter += 1;

		// The counter was just incremented here, so the check passes and startSync runs.
		if (servers.size() == 0 || serverCounter > 0 || serverCounter == 0) {
			startSync();
		}
	}

	private void startSync() {

		synchronized (syncLock) {
			// The flag is tested and set under one lock, so two concurrent requests cannot both
			// start a thread.
			if (syncInProgress) {
				dropSyncRequest();
				return;
			} else {
				syncInProgress = true;
			}
		}

		BooleanCallback serverCallBack = new BooleanCallback() {
			@Override
			public void onResult(Boolean aSuccess) {
				// checkServerChange runs only after a successful load. The flag is cleared in the
				// finally, so an exception in it does not block the next sync.
				success = aSuccess;
				try {
					if (success) {
						checkServerChange();
					}
				} finally {
					synchronized (syncLock) {
						syncInProgress = false;
					}
				}

			};
		};
		LogFacade.debug("SipServersManager: thread start");
		ServersSyncThread th = new ServersSyncThread();
		th.setCallback(serverCallBack);
		th.start();

	}

	private void dropSyncRequest() {
		LogFacade.error("SipServersManager: sync in progress droping new request!");
	}

	// this is threadsafe
	private synchronized void checkServerChange() {

		LogFacade.debug("SipServersManager: check for server change");
		Settings ma = VippieApplication.getSettings();
		SettingsManager manager = VippieApplication.getSettings().getSettingsManager();

		String serverOld = ma.getSipServer();
		String serverNew = getServerForNumber(ma.getLogin());
		LogFacade.debug("SipServersManager: server old: " + serverOld + "new: "
				+ serverNew);

		boolean reregister = false;
		// The TURN settings are written and saved on every sync, but a re-register is requested
		// only when the stored TURN server differs from the new value.
		if (turnServer != null) {
			// TURN server is being used
			if (!manager.get("settings_key_turn_server").getValue().equals(turnServer)) {
				reregister = true;
			}

			// TURN server is being used, enable TURN settings
			manager.get("settings_key_enabled_turn").setValue(true);
			manager.get("settings_key_turn_server").setValue(turnServer);
			manager.get("settings_key_stun_mode").setValue(0);
			manager.save();
		} else {
			// TURN server is not being used
			if (!manager.get("settings_key_turn_server").getValue().equals("")) {
				reregister = true;
			}

			// Disable TURN settings
			manager.get("settings_key_enabled_turn").setValue(false);
			manager.get("settings_key_turn_server").setValue("");
			manager.get("settings_key_stun_mode").setValue(1);
			manager.save();
		}

		// An empty result, meaning no matching prefix, leaves the configured SIP server untouched.
		if (!serverNew.equals("")) {
			if (!serverOld.equals(serverNew)) {
				reregister = true;
				LogFacade
						.debug("SipServersManager: server changed, will reregister, old: "
								+ serverOld + "new: " + serverNew);
				manager.get("settings_key_sip_server").setValue(serverNew);
				manager.save();
			}
		}
		if (reregister) {
			VippieApplication.unregister();
			VippieApplication.register();
		}
		// Reached only after a successful sync, because this method is called only from the
		// success branch of the callback.
		serverCounter = 0;
	}

	public static String getServerForNumber(String aNumber) {

		Settings ma = VippieApplication.getSettings();
		// If the number is not routable through the list, the configured SIP server is returned
		// instead.
		if (isRoutable(aNumber, ma)) {

			String best = "";
			ServerItem found = null;
			int bestLength = 0;
			if (!StringUtils.isEmpty(aNumber) && aNumber.length() > 0) {

				// The volatile field is read once, so a concurrent applyServers swap cannot mix
				// two lists during the loop. With prefixes "48" and "4812", "48123" picks "4812".
				// Because of the strict < comparison, a tie keeps the earlier entry.
				ArrayList<ServerItem> list = servers;
				for (int i = 0; i < list.size(); i++) {
					if (aNumber.startsWith(list.get(i).getPrefix())
							&& bestLength < list.get(i).getPrefix()
									.length()) {
						found = list.get(i);
						bestLength = list.get(i).getPrefix().length();
					}
				}
				if (found != null) {
					best = found.getDns();
				}
			}
			return best;

		}

		return ma.getSipServer();
	}

	public static String formatCallerUri(String uri) {
		SipUri caller = SipUri.parseSipUri(uri);
		// Only GSM users with no display name get one. "sip:int123@h" becomes
		// "\"123\"sip:int123@h", with the quoted digits put directly before the URI.
		if (caller.getDisplayName() == null
				&& caller.getUser().startsWith(GSM_CALL_PREFIX)) {

			String stripped = caller.getUser();
			stripped = stripped.replace(GSM_CALL_PREFIX, "");
			return String.format("\"%s\"%s", stripped, uri);
		}

		return uri;
	}

	public static String normalizeUri(String uriString) {
		SipUri uri = SipUri.parseSipUri(uriString);
		// Rebuilds the URI with its display name passed through toInternationalNumber.
		return SipUri.parse(uriString,
				toInternationalNumber(uri.getDisplayName()))
				.getUriStringWithSchemeWithDisplayname();
	}

	/* Transform local uri to intl uri by simply adding "+" sign */
	public static String toInternationalNumber(String aDisplayName) {
		// A plus is added only to display names that are not alpha addresses and do not already
		// start with "+"; "4812" becomes "+4812".
		if (!SipContactsSynchronizationManager.isAlphaAddress(aDisplayName)
				&& !aDisplayName.startsWith("+")) {
			return "+" + aDisplayName;
		}
		return aDisplayName;
	}

	/**
	 * Checks whether the server for the given number is taken from the
	 * balancing list instead of the configured server.
	 */
	private static boolean isRoutable(String aNumber, Settings aSettings) {

		// The list is skipped for the own number when the default server is set for it, and for
		// other numbers when the default server is set for them. With both settings on, no number
		// is routable.
		if (matchesCurrentServer(aNumber, aSettings)) {
			return false;
		}
		if (isDifferentFromServer(aNumber, aSettings)) {
			return false;
		}
		return true;
	}

	private static boolean matchesCurrentServer(String aNumber,
			Settings aSettings) {
		return (aSettings.useDefaultServerForOwnNumber() && aNumber.equals(aSettings
				.getLogin()));
	}

	private static boolean isDifferentFromServer(String aNumber,
			Settings aSettings) {
		return (aSettings.useDefaultServerForOtherNumbers() && !aNumber.equals(aSettings
				.getLogin()));
	}

	private boolean loadServersFromWeb() {

		LogFacade.info("SipServersManager: reading servers from webserver");
		String ret = "";
		String serversJson = ret;
		
		FastPostHttp post = new FastPostHttp();
		try {
			serversJson = post.post(null, serversUrl);
			LogFacade.debug("response: " + serversJson);
		} catch (Exception e) {

			LogFacade.error(e);
			return false;
		}

		// A reply shorter than 10 characters is replaced by the cached copy. An empty cache then
		// fails to parse and the method returns false.
		if (serversJson.length() < 10) {
			serversJson = readCachedServers();
		}

		try {
			applyServers(serversJson);
		} catch (JSONException e) {

			e.printStackTrace();
			return false;
		}

		// The JSON is saved only after it parses, so the cache does not get a reply that failed to
		// parse.
		saveServerList(serversJson);
		LogFacade.info("SipServersManager: reading servers from webserver done");
		return true;

	}

	private void applyServers(String jsonServerStrings) throws JSONException {
		// Parsed before replacing, so a JSONException leaves the current list intact.
		ArrayList<ServerItem> serverItems = parseServers(jsonServerStrings);
		// The whole list is swapped at once through the volatile field, so readers see either the
		// old list or the new one.
		servers = serverItems;
		// Set turn server
		turnServer = parseTurnServer(jsonServerStrings);
	}

	/**
	 * Each entry must have string "prefix" and "dns" fields, or JSONException is thrown and the
	 * list is not replaced.
	 */
	public static ArrayList<ServerItem> parseServers(String jsonServerStrings) throws JSONException {
		JSONObject object = new JSONObject(jsonServerStrings);
		JSONArray serverList = object.getJSONArray("servers");
		ArrayList<ServerItem> serverItems = new ArrayList<ServerItem>(
				serverList.length());
		for (int i = 0; i < serverList.length(); i++) {
			String prefix = serverList.getJSONObject(i).getString("prefix");
			String dns = serverList.getJSONObject(i).getString("dns");
			serverItems.add(new ServerItem(prefix, dns));
		}
		return serverItems;
	}

	public static String parseTurnServer(String jsonServerStrings) {
		try {
			JSONObject object = new JSONObject(jsonServerStrings);
			String ts = object.getString("turn");
			// Port 3480 is appended to the host, so "turn":"t.example" gives "t.example:3480".
			ts = ts + ":3480";
			return ts;
		} catch (JSONException e) {
			return null;
		}
	}

	private int saveServerList(String list) {
		FileOutputStream fOut = null;
		try {
			// The file is private to the app and overwritten each time. Errors are only printed,
			// and the method returns 0 in every case.
			fOut = context.openFileOutput("vservlist", Context.MODE_PRIVATE);
			fOut.write(list.getBytes());
			fOut.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private String readCachedServers() {
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		String result = "";
		try {
			fIn = context.openFileInput("vservlist");
			isr = new InputStreamReader(fIn);

			// The buffer is sized from available() and filled by a single read. A missing file
			// leaves the result as "".
			char[] inputBuffer = new char[fIn.available()];
			isr.read(inputBuffer);
			result = new String(inputBuffer);
			isr.close();
			fIn.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears only the static list and TURN server; the sync flag and serverCounter are left as
	 * they are.
	 */
	public void reset() {
		turnServer = null;
		servers = new ArrayList<ServerItem>();
	}

}
