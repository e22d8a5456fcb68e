/*
 * Makes one status request for a device and passes the parsed result to its
 * RegistrationTestCallback. RegistrationHandler creates one checker per scheduled check and calls
 * checkSmsState on a worker thread, and the callback then decides whether to poll again.
 */
package unique.packagename.registration.activation;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;

public class SmsStateChecker {

	private static final String dsUrl = PJSIPWrapper.getServerUrl() + "/ds.ashx";

	private RegistrationTestCallback callback;

	public SmsStateChecker(RegistrationTestCallback callback) {
		this.callback = callback;
	}

	public void checkSmsState(String deviceId) {
		List<NameValuePair> params = new ArrayList(1);
		params.add(new BasicNameValuePair("udid", deviceId));

		String responseBody = "";
		String url = dsUrl;
		FastPostHttp poster = new FastPostHttp();
		try {
			responseBody = poster.post(params, url);
		} catch (Exception e) {
			LogFacade.error("Error sending registration set one request ", e);
			reportError(deviceId);
		}

		// After a failed post the body stays empty, so only reportError's result is delivered. A
		// reply of three characters or fewer produces no callback at all.
		if (responseBody.length() > 3) {
			parseSmsState(responseBody, deviceId);
		}
	}

	private void parseSmsState(String responseBody, String deviceId) {
		try {
			JSONObject jObj = new JSONObject(responseBody);
			String state = jObj.getString("s");
			// c is parsed as an int; a non-numeric value throws NumberFormatException, which the
			// JSONException catch does not handle, so it propagates out of checkSmsState.
			int code = Integer.parseInt(jObj.getString("c"));
			callback.onTestResult(deviceId, new SmsStateResult(state, code));
		} catch (JSONException e) {
			// if body is not like JSON object - error happened
			LogFacade.debug("RegistrationSmsStateCheck: error or not a JsonObject "
					+ responseBody);
			e.printStackTrace();
		}
	}

	private void reportError(String deviceId) {
		// State -1 falls to RegistrationHandler's default branch, which schedules another check.
		callback.onTestResult(deviceId, new SmsStateResult("error", -1));
	}

	public class SmsStateResult {
		public int stateCode;
		public String stateText;

		public SmsStateResult(String stateText, int stateCode) {
			this.stateCode = stateCode;
			this.stateText = stateText;
		}

		@Override
		public String toString() {
			return "registration state: " + stateCode + " " + stateText;
		}
	}
}
