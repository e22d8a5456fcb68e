/*
 * Checks on a new thread whether a phone number belongs to a registered user by posting it to the
 * shared search endpoint. The listener is told onSearchStarted first. It then gets
 * onNonVippieNumber, or onUserFound with the first hit, and finally onSearchFinished, which the
 * finally block sends even after a JSON error. Only JSONException is caught inside the thread.
 */
package unique.packagename.features.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvatra.util.LogFacade;

import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;

public class VippieChecker
{
	private UserSearchListener listener;

	public VippieChecker(UserSearchListener listener)
	{
		this.listener = listener;
	}

	public void checkNumber(final String number)
	{
		new Thread()
		{
			public void run()
			{
				listener.onSearchStarted();

				String response = null;
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);

				// keep only digits and dots
				String pn = number.replaceAll("[^0-9.]", "");

				LogFacade.debug("check isVippie for number: " + pn);

				nvps.add(new BasicNameValuePair("pn", pn));

				FastPostHttp post = new FastPostHttp();

				try
				{
					response = post.post(nvps, UserSearch.SEARCH_URL);

					// The listener receives the number as passed in, not the stripped pn.
					handleResponse(response, number);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					listener.onSearchFinished();
				}

				LogFacade.debug("Response for check number is in Vippie: \n" + response);
			}

		}.start();
	}

	private void handleResponse(String response, String number) throws JSONException
	{
		// An empty reply or an empty array "[]" means the number is not registered.
		if (StringUtils.isEmpty(response) || response.equals("[]"))
		{
			LogFacade.debug("xxx number is not Vippie");
			listener.onNonVippieNumber(number);
		}
		else
		{
			LogFacade.debug("xxx getting Vippie login ");

			JSONArray array = new JSONArray(response);

			// Only the first element is used, even when the array holds several users.
			JSONObject json = array.getJSONObject(0);

			FoundUser foundUser = new FoundUser(json);
			
			listener.onUserFound(foundUser);
		}
	}
}
