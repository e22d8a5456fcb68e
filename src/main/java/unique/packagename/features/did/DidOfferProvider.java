/*
 * Client for the number-offer endpoint: each public request starts a new Thread that calls
 * onLoadStarted, posts form pairs with the method name under "dm" and, where needed, JSON
 * parameters under "pm", parses the reply and reports through the DidOfferListener, then calls
 * onLoadFinished. All listener calls therefore run on those worker threads, and two requests can
 * run at once since nothing but the listener and context is shared.
 */
package unique.packagename.features.did;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.SettingsAuthPostHttp;

public class DidOfferProvider
{
	/**
	 * Computed once when the class is initialised, so the server URL in use at that moment is the
	 * one every request goes to.
	 */
	private static final String apiUrl = PJSIPWrapper.getServerUrl()+"/did.ashx";

	private Context context;

	private DidOfferListener listener;

	public DidOfferProvider(Context context, DidOfferListener l)
	{
		this.context = context;
		listener = l;
	}

	/**
	 * Runs on the calling thread with a fresh SettingsAuthPostHttp each time; in this class it is
	 * only called from the worker threads.
	 */
	public String post(ArrayList<NameValuePair> nvps)
	{
		String response = "";
		SettingsAuthPostHttp postHttp = new SettingsAuthPostHttp();
		response = postHttp.post(nvps, apiUrl);

		return response;
	}

	public void fetchDids()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				listener.onLoadStarted();

				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(1);

				// onDidsLoaded sits inside the try, so an exception thrown by the listener itself
				// is also reported as onLoadFailed.
				try
				{
					nvps.add(new BasicNameValuePair("dm", "getDids"));
					String response = post(nvps);
					ArrayList<DidNumber> numbers = parseDids(response);
					listener.onDidsLoaded(numbers);
				}
				catch (Exception e)
				{
					LogFacade.error("DidOfferProvider: error getting numbers array ", e);
					listener.onLoadFailed();
				}

				listener.onLoadFinished();
			}
		};

		t.start();
	}

	/**
	 * The reply must be a JSON array of objects; an empty array gives an empty list and anything
	 * else throws JSONException to the caller's catch.
	 */
	protected ArrayList<DidNumber> parseDids(String response) throws JSONException
	{
		LogFacade.debug("Dids reposne: " + response);

		ArrayList<DidNumber> dids = new ArrayList<DidNumber>();

		JSONArray ar = new JSONArray(response);

		for (int i = 0; i < ar.length(); ++i)
		{
			JSONObject json = ar.getJSONObject(i);
			DidNumber number = new DidNumber(json);
			dids.add(number);
		}

		return dids;
	}

	public void fetchCountries()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				listener.onLoadStarted();

				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("dm", "getCountries"));

				TreeMap<String, DidOffer[]> offers = null;
				String response = post(nvps);

				try
				{
					// A parse failure is logged and reported through onLoadFailed, and
					// onLoadFinished still follows.
					offers = parseOffers(response);

					LogFacade.info("DidOfferProvider: offers: )" + DidOffer.describeOffers(offers));

					listener.onOffersLoaded(offers);
				}
				catch (Exception e)
				{
					LogFacade.error("DidOfferProvider: error getting offers ", e);
					listener.onLoadFailed();
				}

				listener.onLoadFinished();
			}
		};

		t.start();
	}

	/**
	 * Offers are grouped by their country field; the TreeMap keeps countries sorted by key while
	 * each country's array keeps the reply order.
	 */
	protected TreeMap<String, DidOffer[]> parseOffers(String response) throws JSONException
	{
		TreeMap<String, DidOffer[]> offers = new TreeMap<String, DidOffer[]>();

		JSONArray ar = new JSONArray(response);

		for (int i = 0; i < ar.length(); ++i)
		{
			JSONObject json = ar.getJSONObject(i);
			DidOffer offer = new DidOffer(json);
			addOffer(offer, offers);
		}

		return offers;
	}

	/**
	 * Arrays grow by copying into one a slot longer, so for a country holding [a], adding b stores
	 * a new [a, b]; an offer that failed to parse has country "" and lands under that key.
	 */
	private void addOffer(DidOffer newOffer, TreeMap<String, DidOffer[]> offers)
	{
		DidOffer[] existingOffers = offers.get(newOffer.country);

		if (existingOffers != null)
		{
			DidOffer[] newOffers = new DidOffer[existingOffers.length + 1];
			System.arraycopy(existingOffers, 0, newOffers, 0, existingOffers.length);
			newOffers[existingOffers.length] = newOffer;
			offers.put(newOffer.country, newOffers);
		}
		else
		{
			DidOffer[] newOffers = new DidOffer[1];
			newOffers[0] = newOffer;
			offers.put(newOffer.country, newOffers);
		}
	}

	public void fetchAreas(final DidOffer offer)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				listener.onLoadStarted();

				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(1);

				try
				{
					// The areas request carries only the offer id, as {"id": <offer.id>}.
					JSONObject json = new JSONObject().put(DidOffer.idKey, offer.id);

					nvps.add(new BasicNameValuePair("dm", "getAreas"));
					nvps.add(new BasicNameValuePair("pm", json.toString()));

					String response = post(nvps);

					ArrayList<AreaOffer> offers = parseAreas(response);
					listener.onAreasLoaded(offers);

				}
				catch (Exception e)
				{
					LogFacade.error("DidOfferProvider: error getting areas ", e);
					listener.onLoadFailed();
				}

				listener.onLoadFinished();
			}
		};

		t.start();
	}

	public void buyDid(final DidOffer did, final AreaOffer area)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				listener.onLoadStarted();

				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(1);

				try
				{
					JSONObject json = buildBuyRequest(did, area);
					nvps.add(new BasicNameValuePair("dm", "buyDid"));
					nvps.add(new BasicNameValuePair("pm", json.toString()));

					String response = DidOfferProvider.this.post(nvps);

					handleBuyResponse(response);
				}
				catch (Exception e)
				{
					LogFacade.error("DidOfferProvider: error buying number ", e);
				}

				listener.onLoadFinished();
			}

			// Each area value is written under the same key AreaOffer read it from, so the area
			// object goes back to the server in the shape it arrived.
			private JSONObject buildBuyRequest(DidOffer did, AreaOffer offer) throws JSONException
			{
				JSONObject json = new JSONObject();
				json.put(DidOffer.idKey, did.id);
				json.put(DidOffer.countryCodeKey, did.countryCode);
				json.put(DidOffer.countryKey, did.country);

				json.put(AreaOffer.areaNameKey, offer.areaName);
				json.put(AreaOffer.areaCodeKey, offer.lowRate);
				json.put(AreaOffer.lowRateKey, offer.midRate);
				json.put(AreaOffer.highRateKey, offer.highRate);

				return json;
			}
		};

		t.start();
	}

	// A three-character response is an error code, anything else is the bought number as JSON.
	private void handleBuyResponse(String response)
	{
		if (response.length() == 3)
		{
			handleBuyErrorCode(response);
		}
		else
		{
			handleBuySuccess(response);
		}
	}

	/**
	 * A reply that is not valid JSON is only logged, so the listener hears nothing but
	 * onLoadFinished.
	 */
	private void handleBuySuccess(String response)
	{
		try
		{
			JSONObject json = new JSONObject(response);
			DidNumber did = new DidNumber(json);
			listener.onDidBought(did);
		}
		catch (JSONException e)
		{
			LogFacade.error("Error parsing buy response json ", e);
		}
	}

	/**
	 * Only 442 and 500 produce a callback; another number is ignored and a non-numeric reply such
	 * as "abc" is logged as a parse error.
	 */
	private void handleBuyErrorCode(String response)
	{
		try
		{
			int code = Integer.parseInt(response);

			switch(code)
			{
			case 442:
				listener.onInsufficientBalance();
				break;
			case 500:
				listener.onNumberTaken();
				break;
			}
		}
		catch (Exception e)
		{
			LogFacade.error("Error parsing buy response code ", e);
		}
	}

	public void removeDid(final String phoneNumber, final boolean notify)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				listener.onLoadStarted();

				ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(1);

				try
				{
					// "pn" carries the phone number and "cn" the notify flag.
					JSONObject json = new JSONObject();
					json.put("pn", phoneNumber);
					json.put("cn", notify);

					nvps.add(new BasicNameValuePair("dm", "cancelDid"));
					nvps.add(new BasicNameValuePair("pm", json.toString()));

					String response = DidOfferProvider.this.post(nvps);


					handleRemoveResponse(response);
				}
				catch (Exception e)
				{
					LogFacade.error("Error during number remove ", e);
				}

				listener.onLoadFinished();
			}
		};

		t.start();
	}

	/**
	 * The raw reply goes to onError whatever it contains, so a successful removal is also
	 * delivered through onError; subclasses may override this.
	 */
	protected void handleRemoveResponse(String response)
	{
		listener.onError(response);
	}

	/**
	 * Entries that fail to parse are still added, holding AreaOffer's defaults of an empty name
	 * and -999 values.
	 */
	protected ArrayList<AreaOffer> parseAreas(String response) throws JSONException
	{
		ArrayList<AreaOffer> offers = new ArrayList<AreaOffer>();

		JSONArray jsonArray = new JSONArray(response);

		for (int i = 0; i < jsonArray.length(); ++i)
		{
			JSONObject json = jsonArray.getJSONObject(i);
			AreaOffer offer = new AreaOffer(json);
			offers.add(offer);
		}

		return offers;
	}

}
