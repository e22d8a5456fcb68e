/*
 * A contact synchronisation variant that sends contacts and then polls the server with "check"
 * requests until the processed result is ready. An update counts as done only when the first reply
 * is longer than three characters. After a 500 ms pause, hasValidLength repeats the check request
 * and deleteNumber classifies each answer. The final JSON's "add" object is then passed to the
 * inherited addContact. Deletes succeed only on a "200" reply, and reloading contacts after a sync
 * does nothing but log.
 */
package unique.packagename.sip;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class SipContactsCheckSynchronizer extends
		SipContactsSynchronizationManager {
	public SipContactsCheckSynchronizer(final Context context) {
		super(context);
	}

	@Override
	protected boolean isFullUpdateOk(String result) {
		return containsSpecialChar(result);
	}

	@Override
	protected boolean isPartUpdateOk(String result) {
		return containsSpecialChar(result);
	}

	@Override
	protected boolean isPartDeleteOk(String result) {
		if ("200".equals(result)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void reloadContacts() {
		LogFacade.info("SipContactsSynchronisationManager verify not needed");
	}

	@Override
	protected List<NameValuePair> buildRequestParams(String contacts,
			String provision) {
		List<NameValuePair> params = super.buildRequestParams(contacts,
				provision);
		// Adds rp=http to the inherited request parameters.
		params.add(new BasicNameValuePair("rp", "http"));
		return params;
	}

	/**
	 * Builds one check request from the login, the password, the first reply's value under cl, and
	 * sm=check.
	 */
	protected List<NameValuePair> notifyContactsChanged(String contact) {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("l", settings.getLogin()));
		params.add(new BasicNameValuePair("p", settings.getPassword()));
		params.add(new BasicNameValuePair("cl", contact));
		params.add(new BasicNameValuePair("sm", "check"));
		return params;
	}

	@SuppressWarnings("deprecation")
	private Boolean containsSpecialChar(String phone) {
		// Replies of three characters or fewer, such as status codes, mean failure. A final "{}"
		// means there is nothing to add. Any other result must be a JSON object holding an "add"
		// object, or else the JSONException path returns false. That path also covers the empty
		// string left by a failed or interrupted poll.
		if (phone.length() > 3) {
			sleepBeforeRetry(500L);
			String data = hasValidLength(phone);
			LogFacade.error("SipContactsSynchronizationManagerNew " + data);
			if ("{}".equals(data)) {
				return true;
			}
			try {
				JSONObject result = new JSONObject(data);
				addPhones(result);
				return true;
			} catch (JSONException e) {
				LogFacade.warning(
						"SipContactsSynchronizationManagerNew error parsing json",
						e);
			}
		}
		return false;
	}

	private void addPhones(JSONObject result) throws JSONException {
		addContact(result.getJSONObject("add").toString());
	}

	private String hasValidLength(String phone) {
		String data = "";
		long elapsedTime = 0;
		// At most 100 attempts, and with the 5 s retry delay that caps waiting at about 500 s. For
		// example, replies "454", "454" and then a JSON body give two 5000 ms waits and a logged
		// 10 s. If all 100 replies are "454", that string is returned and fails JSON parsing.
		for (int i = 0; i < 100; i++) {
			// sleepBeforeRetry restores the interrupt flag, so an interrupted sleep ends the loop
			// here with empty data.
			if (Thread.currentThread().isInterrupted()) {
				data = "";
				break;
			}
			data = requestCheck(phone);
			long timeToSleep = deleteNumber(data);
			if (timeToSleep == -10) {
				break;
			}
			if (timeToSleep == -11) {
				data = "";
				break;
			}
			elapsedTime += timeToSleep;
			sleepBeforeRetry(timeToSleep);
		}
		LogFacade.error("SipContactsSynchronizationManagerNew got data after "
				+ (elapsedTime / 1000) + "s");
		return data;
	}

	// returns the delay before the next check, -10 when the data is final, -11 when checking failed
	private long deleteNumber(String data) {

		// A body longer than three characters, or "{}", is final. "454" means retry in 5 s, and
		// "453" and every other short reply count as failure.
		if (data.length() > 3 || "{}".equals(data)) {
			return -10;
		} else {
			if ("454".equals(data)) {
				return 5000L;
			}
			if ("453".equals(data)) {
				return -11;
			}
			return -11;
		}

	}

	private void sleepBeforeRetry(long timeToSleep) {
		LogFacade.debug("SipContactsSynchronizationManagerNew sleep start");
		try {
			Thread.sleep(timeToSleep);
		} catch (InterruptedException e) {
			LogFacade.error(
					"SipContactsSynchronizationManagerNew sleep interrupted", e);
			// Re-setting the flag keeps the interruption visible to hasValidLength, which checks
			// it before each attempt.
			Thread.currentThread().interrupt();
		}
		LogFacade.debug("SipContactsSynchronizationManagerNew sleep stop");
	}

	private String requestCheck(String phone) {
		return sendContacts(notifyContactsChanged(phone), "check");
	}
}
