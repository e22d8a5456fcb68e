/*
 * Preference screen that copies the app's settings store into Android's default shared
 * preferences, lets the user edit them and writes them back when paused. The shared-preference
 * listener only records changes as flags. onPause saves the settings and then, for an active
 * account, restarts or re-registers SIP and reconnects XMPP to match. Setup removes preferences
 * the device does not offer and keeps text and list summaries in step with stored values.
 * Deactivation and logout run through a Handler: the server request runs on a worker thread, and
 * each later step is passed back to the Handler.
 */
package unique.packagename.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.jalvatra.media.audio.bluetooth.BluetoothController;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.BasePreferenceActivity;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.voicemail.MainVoicemailActivity;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.activation.RegistrationHandler;
import unique.packagename.util.DeviceInfo;

public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * These flags are set by onSharedPreferenceChanged and acted on only in onPause. They are
	 * reset in onCreate and after onPause has acted on them.
	 */
	private boolean reregisterNeeded;
	private boolean sipRestartNeeded;
	private boolean xmppRestartNeeded;

	/**
	 * Not read or written by any code in this class.
	 */
	private Map<String, Preference> preferenceMap = new HashMap<String, Preference>();

	private boolean presenceChanged;

	Context context;

	/**
	 * Evaluated once, when the class is initialised, so a server URL that changes later is not
	 * picked up here.
	 */
	public static final String removeAccountUrl = PJSIPWrapper.getServerUrl() + "/remove.ashx";

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. Message
	 * 0 starts the server request, 1 wipes local state, and 2 exits the app. This keeps every step
	 * after the worker thread's request off that worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				startDeactivation();
				break;
			case 1:
				performDeactivation();
				break;
			case 2:
				exitApp();
			}
		}

		private void exitApp() {
			VippieApplication.exitApp();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SettingsManager profile = VippieApplication.getSettings().getSettingsManager();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		// Stored settings are exported before the preference XML is inflated, so the widgets show
		// the store's current values rather than stale shared-preference values.
		profile.exportTo(p);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);

		setupPreferences();

		updateStunServerEnabled();

		reregisterNeeded = false;
		sipRestartNeeded = false;
		xmppRestartNeeded = false;

		// Used by openWebsite and by the deactivation error toast, which runs from a posted
		// runnable.
		context = launchContext();		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Logout results are only received while the activity is resumed; a callback broadcast
		// that arrives while it is paused is missed.
		this.registerLogoutReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SettingsContract settings = VippieApplication.getSettings();
		SettingsManager profile = settings.getSettingsManager();

		// The edited values are imported and saved before any restart below, so register() and
		// setAccount() read the new settings.
		profile.importFrom(getPreferenceScreen().getSharedPreferences());

		profile.save();

		if (settings.isAccountActive()) {
			try {
				ISipManager sipmgr = VippieApplication.getSipManager();

				try {
					// A codec dispatch failure is only logged so that it does not block the
					// restart and re-register steps that follow.
					sipmgr.getCodecProvider().dispatchAll();
				} catch (Exception e) {
					LogFacade.warning("SettingsActivity call initCodecs: " + e);
				}

				// A full SIP restart takes precedence over a plain re-register because register()
				// is called after close() in either case. For example, changing the transport sets
				// both flags, but only the close-and-register branch runs.
				if (sipRestartNeeded) {
					sipmgr.close();
					// Opens the stack again and registers the account once it is ready.
					VippieApplication.register();

				} else if (reregisterNeeded) {

					LogFacade.debug("SettingsActivity onPause() reregistering");

					VippieApplication.unregister();
					LogFacade.debug("Register triggered by settings activity close");

					VippieApplication.register();
				}

				if (xmppRestartNeeded) {
					VippieApplication.getXmppManager().setAccount(settings.getXmppAccount());
					VippieApplication.getXmppManager().connect();
				}

				// The flags are cleared only on this path. If the account is inactive, or an
				// exception is thrown before this point, they stay set and are acted on at the
				// next onPause of this instance.
				reregisterNeeded = false;
				sipRestartNeeded = false;
				xmppRestartNeeded = false;

			} catch (Exception e) {
				LogFacade.error(e);
			}
		}

		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		this.unregisterLogoutReceiver();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key except the push and the two presence keys requests a re-register. This
		// includes keys the chain below also marks for a SIP restart.
		if (!key.equals("settings_key_push_notifications") && !key.equals("settings_key_sip_presence_status") && !key.equals("settings_key_sip_presence")) {
			reregisterNeeded = true;
		}

		if (key.equals("settings_key_outbound_proxy") || key.equals("settings_key_transport")
				|| key.equals("settings_key_call_security_mode")
				|| key.equals("settings_disable_auto_server")) {
			sipRestartNeeded = true;

		} else if (key.equals("settings_key_stun_mode")) {
			updateStunServerEnabled();
			sipRestartNeeded = true;

		} else if (key.equals("settings_key_stun_server") || key.equals("settings_key_enabled_ice")
				|| key.equals("settings_key_enabled_turn") || key.equals("settings_key_turn_realm")
				|| key.equals("settings_key_turn_server") || key.equals("settings_key_turn_username")) {
			sipRestartNeeded = true;

		} else if (key.equals("settings_key_sip_presence_publish_method")) {
			sipRestartNeeded = true;

		} else if (key.equals("settings_key_push_notifications")) {
			// updatePushNotifications reads the choice from the settings store.
			VippieApplication.getSettings().getSettingsManager().importFrom(sharedPreferences);
			VippieApplication.updatePushNotifications();

		} else if (key.equals("settings_key_video_bps") 
				|| key.equals("settings_key_video_res")
				|| key.equals("settings_key_video_fps")) {	

			sipRestartNeeded = true;

		} else if (key.equals("settings_key_sip_presence") || key.equals("settings_key_sip_presence_status")) {
			// Presence changes only set this field and do not trigger a re-register.
			presenceChanged = true;
		}

		// Summaries are rebuilt on every change, so the edited field shows its new value straight
		// away.
		updateSummaries();

		if ("settings_key_xmpp_server_list".equals(key)) {
			refreshXmppServerList();
		}

	}

	private void updateStunServerEnabled() {
		Preference stunServer = getPreferenceScreen().findPreference("settings_key_stun_server");

		if (stunServer == null) {
			return;
		}

		// An empty or non-numeric mode makes parseInt throw. The error is logged and the mode
		// stays 0, which disables the server field.
		int stunMode = 0;

		try {
			stunMode = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_key_stun_mode",
					""));
		} catch (Exception e) {
			LogFacade.error(e);
		}

		// Only mode 2 enables the server field. For example, "2" enables it, while "0", "1" or an
		// empty value disables it.
		stunServer.setEnabled(stunMode == 2);
	}

	private void setupPreferences() {
		PreferenceScreen root = getPreferenceScreen();

		if (!DeviceInfo.isAlwaysSupported()) {
			removePreferenceUnder("settings_sms_key_ringtone", "settings_screen_audio", root);
		}

		// The server category is removed from the SIP sub-screen, and then the whole SIP screen is
		// detached from the root.
		removePreferenceUnder("settings_key_category_sip_server", "settings_screen_sip", root);

		PreferenceScreen screen = (PreferenceScreen) root.findPreference("settings_screen_sip");
		if (screen != null) {
			root.removePreference(screen);
		}

		// codec preferences whose bit is not set in the binary flag mask are removed
		String codecs = "";
		if (!codecs.equals("")) {
			try {
				// The string is read as base 2. For example, "101" gives 5, so a key whose flag is
				// 2 has no bit set and is removed, while flags 1 and 4 are kept.
				int allowedCodesFlag = Integer.parseInt(codecs, 2);
				SettingsKeys.SettingKey[] codecKeys = SettingsKeys.SettingKey.values();
				for (SettingsKeys.SettingKey key : codecKeys) {
					if ((allowedCodesFlag & key.getFlag()) == 0) {
						key.removeFromAdvancedCategory(root);
					}
				}
			} catch (NumberFormatException e) {
				LogFacade.error("SettingActivity Cannot convert binary to int", e);
			}
		}

		if (!"".equals("")) {
			removePreferenceUnder("settings_key_user_name", "settings_screen_sip", root);
		}
		removePreferenceUnder("settings_key_auto_answer_audio", "settings_screen_sip", root);
		removePreferenceUnder("settings_key_auto_answer_video", "settings_screen_sip", root);

		if (!"".equals("")) {
			removePreferenceUnder("settings_key_password", "settings_screen_sip", root);
		}

		screen = (PreferenceScreen) root.findPreference("settings_screen_xmpp");
		if (screen != null) {
			root.removePreference(screen);
		}
		
		if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.FROYO) {
			Preference pushPreference = root.findPreference("settings_key_push_notifications");
			if (pushPreference != null) {
				root.removePreference(pushPreference);
			}
		}

		if (!BluetoothController.isSupported()) {
			// The layout must define this preference when Bluetooth is unsupported, because the
			// result of the lookup is passed on without a null check.
			root.removePreference(root.findPreference("settings_key_bluetooth"));
		}

		PreferenceScreen presenceScreen = (PreferenceScreen) root
				.findPreference("settings_screen_presence_subscriptions");

		// These lookups are dereferenced directly, so the layout must define each of these keys or
		// setup throws a NullPointerException.
		PreferenceScreen deactivateScreen = (PreferenceScreen) root.findPreference("settings_deactivate_acount");
		deactivateScreen.setOnPreferenceClickListener(this);
		// The app name is substituted into the summary's format string. The same is done for the
		// ringtone titles and summaries below.
		deactivateScreen.setSummary(String.format(getString(R.string.settings_deactivate_info), getString(R.string.app_name)));

		PreferenceScreen logoutScreen = (PreferenceScreen) root.findPreference("settings_logout_acount");
		logoutScreen.setOnPreferenceClickListener(this);
		logoutScreen.setSummary(String.format(getString(R.string.settings_logout_info), getString(R.string.app_name)));

		PreferenceScreen versionScreen = (PreferenceScreen) root.findPreference("settings_key_version");
		versionScreen.setSummary(VippieApplication.getAppVersion());

		PreferenceScreen websiteScreen = (PreferenceScreen) root.findPreference("settings_key_website");
		websiteScreen.setOnPreferenceClickListener(this);

		PreferenceScreen legalScreen = (PreferenceScreen) root.findPreference("settings_key_legal");
		legalScreen.setOnPreferenceClickListener(this);

		CheckBoxPreference ringtoneCheckBox = (CheckBoxPreference) root
				.findPreference("settings_use_vippie_ringtone");

		ringtoneCheckBox.setTitle(String.format(getString(R.string.settings_use_vippie_ringtone), getString(R.string.app_name)));
		ringtoneCheckBox.setSummary(String.format(getString(R.string.settings_use_vippie_ringtone_summary), getString(R.string.app_name)));

		CheckBoxPreference smsRingCheckBox = (CheckBoxPreference) root
				.findPreference("settings_use_vippie_sms_ring");

		smsRingCheckBox.setTitle(String.format(getString(R.string.settings_use_vippie_sms_ring), getString(R.string.app_name)));
		smsRingCheckBox.setSummary(String.format(getString(R.string.settings_use_vippie_sms_ring_summary), getString(R.string.app_name)));

		PreferenceScreen systemScreen = (PreferenceScreen) root.findPreference("settings_screen_system");
		// Callthru entries are removed only if present, so a layout without them is tolerated.
		Preference callbackEnabled = systemScreen.findPreference("settings_key_callthru_enabled");
		if (callbackEnabled != null) {
			systemScreen.removePreference(callbackEnabled);
		}

		callbackEnabled = systemScreen.findPreference("settings_key_callthru_number");
		if (callbackEnabled != null) {
			systemScreen.removePreference(callbackEnabled);
		}

		// The checkboxes get click listeners so that toggling them re-evaluates whether the
		// matching ringtone picker is enabled.
		ringtoneCheckBox = (CheckBoxPreference) root.findPreference("settings_use_vippie_ringtone");
		if (ringtoneCheckBox != null) {
			ringtoneCheckBox.setOnPreferenceClickListener(this);
		}

		smsRingCheckBox = (CheckBoxPreference) root.findPreference("settings_use_vippie_sms_ring");
		if (smsRingCheckBox != null) {
			smsRingCheckBox.setOnPreferenceClickListener(this);
		}

		// The initial enabled state must be set here, because the click listeners only react to
		// later toggles.
		updateRingtoneEnabled();
		updateSmsRingtoneEnabled();

		// Runs after all removals so that summaries are applied only to preferences still on the
		// screen; every lookup in updateSummaries is null-checked.
		updateSummaries();

		refreshXmppServerList();

	}

	private void updateSummaries() {
		PreferenceScreen root = getPreferenceScreen();

		SharedPreferences preferences = root.getSharedPreferences();

		// Text preferences show their stored value, or a fixed resource text when the value is
		// empty or missing. For example, "1001" is shown as is, while "" shows the user-name
		// summary string.
		String summary = preferences.getString("settings_key_user_name", "");
		Preference preference = root.findPreference("settings_key_user_name");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_user_name_summary));

		summary = preferences.getString("settings_key_display_name", "");
		preference = root.findPreference("settings_key_display_name");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_display_name_summary));

		summary = preferences.getString("settings_key_sip_server", "");
		preference = root.findPreference("settings_key_sip_server");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_server_summary));

		summary = preferences.getString("settings_key_sip_port", "");
		preference = root.findPreference("settings_key_sip_port");
		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_sip_port_summary));

		// List preferences show the label of the selected entry rather than the stored value.
		ListPreference list = (ListPreference) root.findPreference("settings_key_transport");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_call_security_mode");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_dtmf_mode");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_message_type");

		if (list != null)
			list.setSummary(list.getEntry());

		summary = preferences.getString("settings_key_auth_user_name", "");
		preference = root.findPreference("settings_key_auth_user_name");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_auth_user_name_summary));

		summary = preferences.getString("settings_key_outbound_proxy", "");
		preference = root.findPreference("settings_key_outbound_proxy");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_outbound_proxy_summary));

		list = (ListPreference) root.findPreference("settings_key_stun_mode");

		if (list != null)
			list.setSummary(list.getEntry());

		summary = preferences.getString("settings_key_stun_server", "");
		preference = root.findPreference("settings_key_stun_server");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_stun_server_summary));

		summary = preferences.getString("settings_key_turn_server", "");
		preference = root.findPreference("settings_key_turn_server");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_turn_server_summary));

		summary = preferences.getString("settings_key_turn_realm", "");
		preference = root.findPreference("settings_key_turn_realm");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_turn_realm_summary));

		summary = preferences.getString("settings_key_turn_username", "");
		preference = root.findPreference("settings_key_turn_username");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_turn_user_summary));

		summary = preferences.getString("settings_key_turn_realm", "");
		preference = root.findPreference("settings_key_turn_realm");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_turn_pass_summary));

		list = (ListPreference) root.findPreference("settings_key_sip_presence");

		if (list != null)
			list.setSummary(list.getEntry());

		summary = preferences.getString("settings_key_sip_presence_status", "");

		list = (ListPreference) root.findPreference("settings_key_sip_presence_publish_method");

		if (list != null)
			list.setSummary(list.getEntry());

		summary = preferences.getString("settings_key_voice", "");
		preference = root.findPreference("settings_key_voice");

		if (preference != null)
			preference.setSummary(!isBlank(summary) ? summary : getString(R.string.settings_key_voice_summary));

		list = (ListPreference) root.findPreference("settings_key_default_call");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_video_bps");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_video_res");

		if (list != null)
			list.setSummary(list.getEntry());

		list = (ListPreference) root.findPreference("settings_key_video_fps");

		if (list != null)
			list.setSummary(list.getEntry());

		
		list = (ListPreference) root.findPreference("settings_key_native_call_mode");

		if (list != null)
			list.setSummary(list.getEntry());
		

		refreshExtraSummaries();

	}

	private void removePreferenceUnder(String key, String underKey, PreferenceScreen root) {
		// The key is found by a search from the root, but it is removed from the named sub-screen.
		// If that sub-screen is absent, nothing is removed.
		PreferenceScreen subRoot = (PreferenceScreen) root.findPreference(underKey);
		if (subRoot != null) {
			subRoot.removePreference(root.findPreference(key));
		}
	}

	private void refreshExtraSummaries() {
	}

	private void refreshXmppServerList() {
	}

	/**
	 * Only null and "" count as blank, so a value of " " is shown verbatim as a summary.
	 */
	private boolean isBlank(String summary) {
		return summary == null || summary.equals("");
	}

	/**
	 * By the time this listener runs, Preference.performClick has already toggled a checkbox, so
	 * the ringtone updates read the new checked state.
	 */
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if ("settings_deactivate_acount".equals(key)) {
			showDeactivateDialog();

		} else if ("settings_logout_acount".equals(key)) {
			showLogoutDialog();

		} else if ("settings_key_website".equals(key)) {
			openWebsite();

		} else if ("settings_key_legal".equals(key)) {
			openEula();

		} else if ("settings_use_vippie_ringtone".equals(key)) {
			updateRingtoneEnabled();

		} else if ("settings_use_vippie_sms_ring".equals(key)) {
			updateSmsRingtoneEnabled();
		}

		// Returning false lets the framework go on with its own click handling for the preference.
		return false;
	}

	private void updateSmsRingtoneEnabled() {
		CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("settings_use_vippie_sms_ring");
		Preference ringtone = findPreference("settings_sms_key_ringtone");
		// The SMS ringtone may have been removed in setupPreferences on devices where
		// DeviceInfo.isAlwaysSupported() is false, hence the null check. The checkbox itself must
		// exist.
		if (ringtone != null) {
			ringtone.setEnabled(!checkBox.isChecked());
		}
	}

	private void updateRingtoneEnabled() {
		CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("settings_use_vippie_ringtone");
		Preference ringtone = findPreference("settings_key_ringtone");
		// Both preferences must exist in the layout. The picker is disabled while the app ringtone
		// is selected.
		ringtone.setEnabled(!checkBox.isChecked());
	}

	public void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.settings_logout_title);
		builder.setMessage(getString(R.string.settings_logout_msg));

		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Logout is delegated via a broadcast. Its outcome comes back through
				// logoutReceiver on the LOGOUT_CALLBACK action.
				Intent i = new Intent("com.google.android.c2dm.intent.LOGOUT");
				SettingsActivity.this.sendBroadcast(i);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void registerLogoutReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.LOGOUT_CALLBACK");
		registerReceiver(logoutReceiver, intentFilter);
	}

	private void unregisterLogoutReceiver() {
		unregisterReceiver(logoutReceiver);
	}

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false, so a callback without a result shows the abort
			// toast and does not log out.
			boolean result = intent.getBooleanExtra("logout_state", false);
			if (result) {
				SettingsActivity.this.onLogoutConfirmed();

			} else {
				Toast.makeText(context, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void showDeactivateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(getString(R.string.settings_deactivate_msg));

		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Message 0 makes the Handler call startDeactivation, which moves the network
				// request onto a worker thread.
				handler.sendEmptyMessage(0);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void launchWebsite(Context context) {
		// This is static so that other screens can open the website with any Context.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.dialer_website))));
	}

	private void openWebsite() {
		launchWebsite(context);
	}

	private void openEula() {
		String url = getString(R.string.dialer_eula);

		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setUrl(intent, url);
		SimpleWebView.setHideTitle(intent, true);

		startActivity(intent);
	}

	private void onLogoutConfirmed() {
		VippieApplication.setLoggedOut(true);
		postDeactivateCleanup();
	}

	private void startDeactivation() {
		// The HTTP request runs on a new thread, and results that touch the UI are posted back
		// through the Handler.
		new Thread(new Runnable() {
			public void run() {
				String res = sendDeactivateRequest();
				LogFacade.debug("SettingsActivity: ws response after deactivate: " + res);
				// A null result, as returned when the post throws, shows no message; only the log
				// line above records it. Any non-null value other than "200" shows the error
				// toast.
				if (res != null) {
					if ("200".equals(res)) {
						onDeactivateSuccess();

					} else {
						showErrorToast();
					}
				}
			}

			private void showErrorToast() {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(SettingsActivity.this.context,
								SettingsActivity.this.getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
					}
				});
			}

			private void onDeactivateSuccess() {
				postDeactivateCleanup();
			}
		}).start();
	}

	final void postDeactivateCleanup() {
		// The posted runnable sends message 1, so performDeactivation runs on the Handler's thread
		// after work already queued there. This holds whether the call comes from the worker
		// thread or from logoutReceiver.
		handler.post(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		});
	}

	final String sendDeactivateRequest() {
		String result = null;
		// The login and password are sent as form fields "l" and "p". The response text is
		// returned unchanged for startDeactivation to compare.
		List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
		Settings settings = VippieApplication.getSettings();
		postParams.add(new BasicNameValuePair("l", settings.getLogin()));
		postParams.add(new BasicNameValuePair("p", settings.getPassword()));

		FastPostHttp http = new FastPostHttp();
		try {
			result = http.post(postParams, removeAccountUrl);
		} catch (Exception e) {
			// Exceptions are swallowed and logged, leaving the result null.
			LogFacade.warning("Error deactivating account ", e);
		}
		return result;
	}

	private void exitAfterDeactivation() {
		handler.post(new Runnable() {
			public void run() {
				// finish() runs first within this runnable. Message 2, which calls
				// VippieApplication.exitApp, is handled after this runnable returns.
				handler.sendEmptyMessage(2);
				finish();
			}
		});

	}

	public void performDeactivation() {
		LogFacade.info("VippieApplication: deactivating dialer! ");

		SettingsManager manager = VippieApplication.getSettings().getSettingsManager();
		// The reset settings are saved and also exported to the default shared preferences, so
		// both stores hold the reset values before local data is cleared.
		manager.resetAll();
		manager.save();
		manager.exportTo(PreferenceManager.getDefaultSharedPreferences(this));

		LogFacade.info("VippieApplication: clearing database! ");
		clearDatabase();

		LogFacade.info("VippieApplication: clearing folders! ");
		clearFolders();

		// The SIP stack is closed before the registration state is reset and the app exits.
		releaseSipResources();

		resetRegistration();

		clearVoicemailState();

		// This must be the last step, because it finishes the activity and queues the app exit.
		exitAfterDeactivation();

	}

	private void clearDatabase() {
		VippieApplication.resetDatabase(true);
	}

	private void resetRegistration() {
		RegistrationHandler h = new RegistrationHandler(this);
		// The device id is set to "-1" before the stored preferences are cleared and the change is
		// committed.
		h.setDeviceId("-1");
		h.clearPreferences();
		h.commitAndReset();
	}

	private void clearFolders() {
	}

	private void releaseSipResources() {
		ISipManager manager = VippieApplication.getSipManager();
		manager.close();
	}

	private void clearVoicemailState() {
		MainVoicemailActivity.clearCache();
	}
}
