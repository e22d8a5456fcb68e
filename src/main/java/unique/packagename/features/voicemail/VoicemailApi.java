package unique.packagename.features.voicemail;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsContract;

/**
 * API methods for reading and sending voicemail settings
 * 
 */
public class VoicemailApi {
	/**
	 * Computed once, when the class loads, from PJSIPWrapper.getServerUrl(). A later change to that
	 * value is not picked up.
	 */
	public final static String voicemailUrl = PJSIPWrapper.getServerUrl() + "/vm.ashx";

	/**
	 * Voicemail settings: mode and e-mail address
	 * 
	 */
	public static class VoicemailSettings {
		public String mode;
		public String email;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof VoicemailSettings)) {
				return false;
			}
			if (o == this) {
				return true;
			}
			VoicemailSettings rhs = (VoicemailSettings) o;
			// Both fields of both objects must be non-null, or this throws NullPointerException.
			if (rhs.mode.equals(mode) && rhs.email.equals(email)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return String.format("mode(%s) email(%s)", mode, email);
		}
	}

	/**
	 * Send voicemail settings to backend api
	 * 
	 * @param settings
	 *            settings to send
	 * @return true if the backend answered "200"
	 */
	public static boolean sendVoicemailSettings(VoicemailSettings settings) {
		String result = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(4);
		SettingsContract sc = VippieApplication.getSettings();
		nvps.add(new BasicNameValuePair("l", sc.getLogin()));
		nvps.add(new BasicNameValuePair("p", sc.getPassword()));
		nvps.add(new BasicNameValuePair("vm", settings.mode));
		String email = settings.email;
		// An empty email is sent as the literal "NULL". getVoicemailSettings maps it back to "",
		// so equals still holds after a round trip. email must not be null.
		if (email.equals("")) {
			nvps.add(new BasicNameValuePair("em", "NULL"));
		} else {
			nvps.add(new BasicNameValuePair("em", email));
		}
		FastPostHttp http = new FastPostHttp();
		try {
			result = http.post(nvps, voicemailUrl);
		} catch (Exception e1) {
			LogFacade.error("Error setting voicemail attachmend send email ", e1);
			return false;
		}
		// Only an exact "200" body counts as success. A null result also returns false.
		return "200".equals(result);
	}

	/**
	 * Access back-end and receive user voicemail settings response
	 * 
	 * @return raw response, or null on error
	 */
	public static String fetchVoicemailResponse() {
		String response = null;
		SettingsContract sc = VippieApplication.getSettings();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add(new BasicNameValuePair("l", sc.getLogin()));
		nvps.add(new BasicNameValuePair("p", sc.getPassword()));
		FastPostHttp http = new FastPostHttp();
		try {
			// Any failure is printed and turns into a null return, which getVoicemailSettings
			// treats as no settings.
			response = http.post(nvps, voicemailUrl);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return response;
	}

	public static VoicemailSettings getVoicemailSettings() {
		String response = fetchVoicemailResponse();
		LogFacade.verbose("Voicemail response: " + response);
		if (response != null) {
			try {
				JSONObject o = new JSONObject(response);
				VoicemailSettings settings = new VoicemailSettings();
				// Both "em" and "vm" are required. A missing key or a non-JSON body throws, is
				// logged, and ends in null.
				String email = o.getString("em");
				if ("NULL".equals(email)) {
					email = "";
				}
				settings.email = email;
				settings.mode = o.getString("vm");
				return settings;
			} catch (Exception e) {
				LogFacade.error("MainVoicemailActivity: problem parsing response", e);
			}
		}
		return null;
	}
}
