/*
 * Fetches call and SMS rates for a country code, or the list of ISO codes, by posting a "cc" form
 * field to the server's rates endpoint from a new thread. The JSON reply is parsed and handed to
 * the callback on that same worker thread, so receivers that touch views must switch threads
 * themselves. When the post fails the response is null and a connection toast is posted through
 * the Handler. setCallback must be called before loading, because the callback is used without a
 * null check.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * 
 * Loads rates via webservice.
 * 
 *
 */
public class RatesLoader {

	private static final String ratesUrl = PJSIPWrapper.getServerUrl() + "/rates.ashx";

	private Context context;
	private RatesCallback callback;
	private boolean loading = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the loader, so the
	 * loader must be created on a looper thread, such as the UI thread, for the toasts to run.
	 */
	private Handler handler = new Handler() {};

	public RatesLoader(Context context) {
		this.context = context;
	}

	public void setCallback(RatesCallback callback) {
		this.callback = callback;
	}

	/**
	 * Load the rates from the webservice.
	 */
	public void loadRates(final String countryCode) {
		new Thread() {
			public void run() {
				String response = fetchRates(countryCode);
				handleRatesResponse(response);
			}
		}.start();
	}

	/** Fetches rates for the passed country code */
	private String fetchRates(String countryCode) {
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		VippieApplication.getInstance();
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		FastPostHttp request = new FastPostHttp();
		try {
			response = request.post(nameValuePairs, ratesUrl);
		} catch (Exception e) {
			LogFacade.error("Error getting rates info ", e);
		}
		return response;
	}

	private void handleRatesResponse(String response) {
		LogFacade.debug("RatesActivity: ws response: " + response);
		RateList rateList = new RateList();
		if (response != null) {
			JSONObject ratesResponse;
			try {
				ratesResponse = new JSONObject(response);
				if (ratesResponse.has("cr")) {
					JSONArray jsonList = ratesResponse.getJSONArray("cr");
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject item = jsonList.getJSONObject(i);
						// Each entry's "d" becomes the country text and its "r" gets a "$" prefix;
						// for example, {"d":"Spain","r":"0.02"} becomes Spain and $0.02.
						rateList.addCallRate(new RateItem(item.getString("d"), "$" + item.getString("r")));
					}
				}
				if (ratesResponse.has("sr")) {
					JSONArray jsonList = ratesResponse.getJSONArray("sr");
					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject item = jsonList.getJSONObject(i);
						rateList.addSmsRate(new RateItem(item.getString("d"), "$" + item.getString("r")));
					}
				}

			} catch (JSONException e) {
				LogFacade.error("RatesActivity: error parsing json from response" + e);
			}
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context,
							context.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG)
							.show();
				}
			});
		}
		// Runs even after a network failure or bad JSON, passing an empty list or one filled only
		// up to the entry that failed.
		callback.onRatesLoaded(rateList);
	}

	/**
	 * Load the set with iso ccode names from the webservice.
	 */
	public void loadIsoCodes() {

		new Thread() {
			public void run() {
				// Reuses the rates request with "getList" in place of a country code, and expects
				// a bare JSON array of strings in reply.
				String response = fetchRates("getList");
				handleIsoCodesResponse(response);
			}
		}.start();
	}

	private void handleIsoCodesResponse(String response) {

		if (response != null) {
			Set<String> set = new HashSet<String>();
			try {
				JSONArray jsonList = new JSONArray(response);
				int count = jsonList.length();
				set = new HashSet<String>(count);
				for (int i = 0; i < count; i++) {
					String item = jsonList.getString(i);
					set.add(item);
				}
			} catch (JSONException e) {
				LogFacade.error("RatesActivity: error parsing json iso list from response" + e);
			}

			// After a parse error the set is empty or partly filled; on a null response this
			// callback is not called at all.
			callback.onIsoCodesLoaded(set);
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context,
							context.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}
}
