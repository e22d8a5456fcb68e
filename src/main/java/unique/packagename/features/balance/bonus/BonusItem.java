/*
 * Holds one bonus entry read from JSON: "btp" becomes type and "min" becomes minimum; a missing or
 * mistyped key throws JSONException from the constructor.
 */
package unique.packagename.features.balance.bonus;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem {
    public Double minimum;
    public String type;
    
    public BonusItem( JSONObject in) throws JSONException {
	parse(in);
    }

    private void parse(JSONObject in) throws JSONException {
	type = in.getString("btp");
	minimum = in.getDouble("min");
	
    }
}
