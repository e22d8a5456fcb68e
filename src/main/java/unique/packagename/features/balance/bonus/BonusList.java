/*
 * Keeps the current bonus list, which load rebuilds from the "bn" array of a JSON object into a
 * CopyOnWriteArrayList that readers can iterate while a reload runs.
 */
package unique.packagename.features.balance.bonus;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvatra.util.LogFacade;

public class BonusList {
	private CopyOnWriteArrayList<BonusItem> items = new CopyOnWriteArrayList<BonusItem>();

	public CopyOnWriteArrayList<BonusItem> getItems() {
		return items;
	}

	public void load(JSONObject bn) throws JSONException {
		JSONArray jsArray = bn.getJSONArray("bn");
		parseItems(jsArray);
	}

	/**
	 * Clears the list first, then logs and skips any element that fails to parse, so three entries
	 * with one lacking "min" leave a count of two.
	 */
	private void parseItems(JSONArray jsArray) {
		items.clear();
		for (int i = 0; i < jsArray.length(); i++) {
			try {
				JSONObject element = jsArray.getJSONObject(i);
				BonusItem bonusItem = new BonusItem(element);
				items.add(bonusItem);
			} catch (JSONException e) {
				LogFacade.error("BonusList error parsing item", e);
			}
		}
	}

	public int getCount() {
		return items.size();
	}

}
