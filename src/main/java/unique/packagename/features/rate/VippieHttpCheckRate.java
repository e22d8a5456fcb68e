/*
 * Fetches call rate, call duration and SMS rate for a number through the same ResellerCheckRate
 * action as the reseller variant, but authenticates with the SIP stack's credentials from
 * PJSIPWrapper. checkRate starts an HttpActionTask: buildRequest posts the number as form field
 * "n", and deliverResult parses the JSON in the first data element and passes the values to every
 * registered listener through notifyRate. Non-OK results send nothing, and parse errors are logged
 * without a callback.
 */
package unique.packagename.features.rate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;
import unique.packagename.http.AuthHelper;
import unique.packagename.http.HttpAction;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.HttpActionTask;
import unique.packagename.http.HttpResult;
import unique.packagename.util.StringUtils;

import com.jalvatra.util.LogFacade;

public class VippieHttpCheckRate implements CheckRate
{
    private CopyOnWriteArraySet<RateListener> listeners = new CopyOnWriteArraySet<CheckRate.RateListener>();

    @Override
    public void addListener(RateListener l)
    {
	if (l != null)
	    listeners.add(l);
    }

    @Override
    public void removeListener(RateListener l)
    {
	if (l != null)
	    listeners.remove(l);
    }

    @Override
    public void checkRate(String sender, String receiver, final String number)
    {
	LogFacade.debug("VippieHttpCheckRate: check for number=" + number);
	new HttpActionTask()
	{
	    @Override
	    public IHttpAction createAction()
	    {

		return HttpAction.ResellerCheckRate;
	    }

	    @Override
	    public void deliverResult(HttpResult result)
	    {
		// Each value stays "" unless the reply holds it, so a partial reply still reaches the
		// listeners.
		String rate = "";
		String smsrate = "";
		String duration = "";
		
		if (HttpResult.ResultCode.OK.equals(result.getCode()) && result != null)
		{
		    try
		    {
			LogFacade.error("VippieHttpCheckRate: ws response: "
				+ result.getData()[0]);
			// From {"cr":{"r":"0.05","d":"60"},"sr":{"r":"0.10"}} this gives rate "0.05", duration
			// "60" and smsrate "0.10"; a reply with only "sr" gives "" for both rate and duration.
			JSONObject resultsJSON = new JSONObject(
				result.getData()[0]);
			if (resultsJSON.has("cr"))
			{
			    JSONObject crObj = resultsJSON.getJSONObject("cr");
			    if (crObj.has("r"))
			    {
				rate = crObj.getString("r");
			    }
			    
			    if (crObj.has("d"))
			    {
				duration = crObj.getString("d");
			    }
			}

			if (resultsJSON.has("sr"))
			{
			    JSONObject srObj = resultsJSON.getJSONObject("sr");
			    if (srObj.has("r"))
			    {
				smsrate = srObj.getString("r");
			    }
			}

			notifyRate(rate, smsrate, number, duration);

		    } catch (JSONException je)
		    {
			// JSONException is caught first, so malformed JSON logs this message, while any other
			// failure, such as an empty data array, logs the next one.
			LogFacade.error("VippieHttpCheckRate: error parsing json from response", je);
		    } catch (Exception e)
		    {
			LogFacade.error("VippieHttpCheckRate: error parsing response", e);
		    }
		}
	    }

	    @Override
	    public HttpRequestBase buildRequest(IHttpAction action)
	    {
		HttpPost httpMethod = new HttpPost(StringUtils.encodeUrl(action.getUrl()));

		if (httpMethod != null)
		{
                    String clientInfo = AuthHelper.getClientInfo();

                    // Authorization is the base64 of the token from PJSIPWrapper.getAuthCredentials,
                    // not the AuthHelper token.
                    String autoProvTokenEncoded = Base64.encodeToString(PJSIPWrapper.getAuthCredentials().getBytes(), Base64.NO_WRAP);

		    // NO_WRAP keeps the base64 value on one line, as a header value must be.
		    httpMethod.setHeader("Authorization", "Basic " + autoProvTokenEncoded);
		    httpMethod.setHeader("User-Agent", clientInfo);

		    List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
		    // The queried number is the only form field, URL-encoded as UTF-8.
		    nvps.add(new BasicNameValuePair("n", number));

		    try
		    {
			httpMethod.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		    } catch (UnsupportedEncodingException e)
		    {
			e.printStackTrace();
		    }
		}

		return httpMethod;
	    }

	}.execute();
    }

    /**
     * All listeners receive the same RateInfo instance, with the queried number in its prefix
     * field.
     */
    private void notifyRate(String rate, String smsRate, String prefix, String duration)
    {
	RateInfo info = new RateInfo(duration, rate, smsRate, null, prefix);

	for (RateListener l : listeners)
	{
	    l.onRateInfo(info);
	}
    }
}
