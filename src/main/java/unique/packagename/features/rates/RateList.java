/*
 * Holds call rates and SMS rates in two separate lists filled by the add methods; the getters
 * return the live lists themselves.
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

public class RateList {

	ArrayList<RateItem> callRates = new ArrayList<RateItem>();
	ArrayList<RateItem> smsRates = new ArrayList<RateItem>();

	public RateList() {
	}

	public void addCallRate(RateItem item) {
		callRates.add(item);
	}

	public void addSmsRate(RateItem item) {
		smsRates.add(item);
	}

	public ArrayList<RateItem> getCallRates() {
		return callRates;
	}

	public ArrayList<RateItem> getSmsRates() {
		return smsRates;
	}
}
