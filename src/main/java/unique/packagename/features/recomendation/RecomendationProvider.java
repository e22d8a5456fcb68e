/*
 * Talks to the server's recommendation endpoint on new threads. requestRecommendations posts an
 * empty form and passes the "t" and "v" fields of the JSON reply to onRecommendation.
 * submitPhoneNumber checks the number's length and posts it as type "pn". Replies of three
 * characters or fewer are read as numeric status codes: 426 goes to onUnavailable with the
 * submitted value, and any other code goes to onError. Listener calls run on the worker thread,
 * and setListener must come first because listener has no null check.
 */
package unique.packagename.features.recomendation;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.SettingsAuthPostHttp;

/**
 * Requests and processes recommendations from the reco webservice
 * 
 * Usage: setListener to listen for results. call requestRecommendations
 * or submitPhoneNumber
 * 
 */
public class RecomendationProvider {

	private static final String url = PJSIPWrapper.getServerUrl() + "/reco.ashx";

	protected RecomendationCallback listener;

	public void setListener(RecomendationCallback listener) {
		this.listener = listener;
	}

	public void submitPhoneNumber(String phoneNumber) {
		submitRecommendation("pn", phoneNumber);
	}

	public void requestRecommendations() {
		new Thread() {
			public void run() {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				String response = postRequest(nameValuePairs);
				handleResponse(response);
			}
		}.start();
	}

	protected void handleResponse(String response) {
		// postRequest returns "" when the post fails, so a failed request never reaches parsing
		// and no callback fires.
		if (response.length() > 3) {
			// read json string
			JSONObject responseAsJson;
			try {
				responseAsJson = new JSONObject(response);
				String type = responseAsJson.getString("t");
				String value = responseAsJson.getString("v");
				listener.onRecommendation(type, value);
			} catch (JSONException e) {
				LogFacade.error("Problem parsing recomenderSet response: ", e);
			}
		}

	}

	private void submitRecommendation(final String type, final String value) {

		if (isValidInput(value, type)) {
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("t", type));
			nameValuePairs.add(new BasicNameValuePair("v", value));

			new Thread() {
				public void run() {
					String response = postRequest(nameValuePairs);
					handleSetResponse(response, value);
				}
			}.start();

		}
	}

	private boolean isValidInput(String text, String itemName) {
		if ("pn".equals(itemName)) {
			int length = text.length();
			// A phone number passes on length alone, 7 to 15 characters inclusive; for example,
			// "+48123456" with 9 characters is accepted.
			if (length < 7 || length > 15) {
				return false;
			} else {
				return true;
			}
		} else if ("un".equals(itemName)) {
			// "un" needs at least six characters, all ASCII letters: "abcdef" passes and "abc12x"
			// fails.
			if (text.length() < 6) {
				return false;
			} else if (!isAlphabetic(text)) {
				return false;
			} else {
				return true;
			}
		}
		// Any other type is rejected, so nothing is sent.
		return false;
	}

	public boolean isAlphabetic(String str) {
		return str.matches("^[a-zA-Z]+$");
	}

	private void handleSetResponse(String response, String value) {
		LogFacade.debug("RecomendationProvider set response: " + response);
		if (response.length() > 3) {
			// read json string
			JSONObject responseAsJson;
			try {
				responseAsJson = new JSONObject(response);

			} catch (JSONException e) {
				LogFacade.error("Problem parsing recomenderSet response: ", e);
			}
		} else {
			try {
				dispatchSetResponse(response, value);
			} catch (Exception e) {
				LogFacade.error("RecomendationProvider: recomender set, p[roblem parsing response", e);
			}
		}

	}

	private void dispatchSetResponse(String response, String value) {
		// parseInt throws on a non-numeric short reply, including the empty result of a failed
		// post; handleSetResponse catches and logs that.
		switch (Integer.parseInt(response)) {
		case 426:
			listener.onUnavailable(value);
			break;
		default:
			listener.onError(response);
			break;
		}

	}

	private String postRequest(List<NameValuePair> nameValuePairs) {
		String response = "";
		if (nameValuePairs != null) {
			SettingsAuthPostHttp postHttp = new SettingsAuthPostHttp();
			try {
				response = postHttp.post(nameValuePairs, url);
				LogFacade.debug("response: " + response);
			} catch (Exception e) {
				LogFacade.error(e);
			}

		}
		return response;
	}

}
