/*
 * Receives rate lists and ISO code sets from background loading threads.
 */
package unique.packagename.features.rates;

import java.util.Set;

public interface RatesCallback {

	void onRatesLoaded(RateList rates);
	void onIsoCodesLoaded(Set<String> set);
}
