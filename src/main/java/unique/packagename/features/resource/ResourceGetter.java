package unique.packagename.features.resource;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HeaderPair;
import unique.packagename.http.SettingsAuthPostHttp;

/**
 * Requests text resources from the res webservice
 * 
 * Usage: setListener to listen for results. call requestResource
 * 
 */
public class ResourceGetter {

	/**
	 * Built once, when the class loads, from the server URL at that moment.
	 */
	private static final String url = PJSIPWrapper.getServerUrl() + "/res.ashx";

	protected ResourceCallback listener;

	public void setListener(ResourceCallback listener) {
		this.listener = listener;
	}

	/** Requests a resource from server, can get slow I/O.
	 * @param name - Resource code (available in the server)
	 * @param language - Tipicaly the application language code (pt, en, es...) 
	 * */
	public boolean requestResource(final String name, final String language) {
		// onResource is called on this worker thread. It gets the "t" text, the raw reply if that
		// is not valid JSON, or "" when the reply is short or the post fails.
		new Thread() {
			public void run() {

				String result = "";
				String response = fetchResource(name, language);
				listener.onResource(response);
			}
		}.start();
		// Always true; it only means the request was started.
		return true;

	}

	/** Requests a resource from server, can get slow I/O */
	private String fetchResource(String resource, String language) {
		LogFacade.info("Resource geter: get res for: " + resource + " language: " + language);
		String result = "";
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
		pairs.add(new BasicNameValuePair("k", resource));
		SettingsAuthPostHttp postHttp = new SettingsAuthPostHttp();
		if (pairs != null) {
			try {
				ArrayList<HeaderPair> headerPairs = new ArrayList<HeaderPair>(1);
				// The language goes in the Accept-Language header, not in the form fields.
				headerPairs.add(new HeaderPair("Accept-Language", language));
				result = postHttp.post(pairs, url, headerPairs);
				LogFacade.debug("response: " + result);
			} catch (Exception e) {
				LogFacade.error(e);
				return result;
			}
		}

		// Replies of three characters or fewer count as no resource.
		if (result.length() > 3) {
			// read json string
			JSONObject responseAsJson;
			try {
				responseAsJson = new JSONObject(result);

				result = responseAsJson.getString("t");

			} catch (JSONException e) {
				LogFacade.error("Problem parsing resource response: ", e);
			}
		}
		else{
			result = "";
		}
		return result;
	}

}
