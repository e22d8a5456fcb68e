/*
 * Base for the plan requests. Each run builds a parameter list whose first entry "m" names the
 * server method from getApiMethod, and subclasses append their own entries. doInBackground posts
 * the list to the pl.ashx endpoint off the main thread. onPostExecute then hands the reply string
 * to deliverResult on the main thread, which calls the listener if one is set.
 */
package unique.packagename.features.plans.tasks;

import android.os.AsyncTask;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.http.FastPostHttp;
import unique.packagename.http.SettingsAuthPostHttp;

public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String> {

	/**
	 * Built once when the class loads, so every later task uses the server URL in effect at that
	 * moment.
	 */
	private static final String endpointUrl = PJSIPWrapper.getServerUrl()
			+ "/pl.ashx";
	protected PlanCallback listener;

	public PlansAsyncTask(PlanCallback listener) {
		this.listener = listener;
	}

	protected abstract String getApiMethod();

	protected List<NameValuePair> buildParams() {
		List<NameValuePair> result = new LinkedList<NameValuePair>();
		result.add(new BasicNameValuePair("m", getApiMethod()));
		return result;
	}

	/**
	 * An empty result goes to onError. Any other string, including an error code, goes to
	 * onSuccess.
	 */
	protected void deliverResult(String result) {
		if (listener != null) {
			if (!result.equals("")) {
				listener.onSuccess(result);
			} else {
				listener.onError(result);
			}

		}
	}

	@Override
	protected String doInBackground(Void... params) {
		LogFacade.info("PlansAsyncTask start doInBackground()");
		FastPostHttp httpClient = new SettingsAuthPostHttp();
		List<NameValuePair> nvp = buildParams();
		// "001" is the reply used when a subclass cannot build its parameters.
		if (nvp == null) {
			return "001";
		}
		String result = httpClient.post(nvp, endpointUrl);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

}
