/*
 * Country and rate pair, both strings stored as given and only read afterwards.
 */
package unique.packagename.features.rates;

public class RateItem {

	private String country;
	private String rate;

	public RateItem(String country, String rate) {
		this.country = country;
		this.rate = rate;
	}

	public String getCountry() {
		return country;
	}

	public String getRate() {
		return rate;
	}
}
