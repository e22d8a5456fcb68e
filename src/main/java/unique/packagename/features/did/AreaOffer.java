/*
 * Holds one area entry parsed from a JSON object with short keys and prints it as a
 * space-separated line; DidOfferProvider builds these from the areas reply and sends the fields
 * back when buying.
 */
package unique.packagename.features.did;

import org.json.JSONObject;

import com.jalvatra.util.LogFacade;

public class AreaOffer
{
	public static String areaNameKey = "an";
	public static String areaCodeKey = "ac";
	public static String lowRateKey = "la";
	public static String highRateKey = "vg";

	public String areaName = "";
	public int lowRate = -999;
	public int midRate = -999;
	public int highRate = -999;

	public AreaOffer(JSONObject json)
	{
		// All four values are read before any field is set, so a missing or mistyped key leaves
		// every field at its default rather than half-filled.
		try
		{
			String areaName = json.getString(areaNameKey);
			int lowRate = json.getInt(areaCodeKey);
			int midRate = json.getInt(lowRateKey);
			int highRate = json.getInt(highRateKey);

			this.areaName = areaName;
			this.lowRate = lowRate;
			this.midRate = midRate;
			this.highRate = highRate;
		}
		catch(Exception e)
		{
			LogFacade.error("Error parsing areaOffer json: " + json, e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(areaName).append(" ");
		sb.append(lowRate).append(" ");
		sb.append(midRate).append(" ");
		sb.append(highRate).append("\n");

		return sb.toString();
	}
}
