/*
 * Builds a DID number entry from a JSON object, reading fields in order, so a JSONException stops
 * the rest; for example, a missing "ts" leaves timestamp and description as empty strings.
 */
package unique.packagename.features.did;

import com.jalvatra.util.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public class DidNumber {
	public String phoneNumber = "";
	public String key = "";
	public String timestamp = "";
	public String description = "";

	public DidNumber(JSONObject obj) {
		try {
			this.key = obj.getString(DidOffer.countryKey);
			this.phoneNumber = obj.getString("pn");
			this.timestamp = obj.getString("ts");
			this.description = obj.getString("ds");
		} catch (JSONException e) {
			LogFacade.warning("Error parsing number from json " , e);
		}
	}

}
