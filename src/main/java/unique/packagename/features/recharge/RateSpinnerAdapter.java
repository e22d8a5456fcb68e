/*
 * Adapts the inherited country list into a spinner that lists only countries whose bracketed code
 * appears in a given rate set. loadRates must run first: until it does, getCount returns 0, so the
 * spinner shows nothing. getItem and getCode then read the same filtered list by position, so a
 * position always maps a label to its code.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.registration.CountrySpinnerAdapter;
import unique.packagename.util.StringUtils;

public class RateSpinnerAdapter extends CountrySpinnerAdapter {

	/**
	 * Filtered entries built by loadRates; null until then.
	 */
	ArrayList<RateItem> rates;
	
	public RateSpinnerAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected View getClosedView(int position, View convertView, ViewGroup parent) {
		
		if (null == convertView) {

			convertView = LayoutInflater.from(context)
					.inflate(R.layout.registration_spinner_item_recharge, null);
		}

		// The label is the full country entry string, which goes to the inherited getCountryName
		// and setFlag helpers.
		String label = (String)getItem(position);
		TextView tv = (TextView) convertView.findViewById(R.id.label);
		tv.setText(getCountryName(label));
		setFlag(convertView, label);
		LogFacade.error("Rate Spinner: " + tv.getText());
		return convertView;
	}
	
	public Object getItem(int position) {
		// With no filtered rates, falls back to the superclass item list.
		if (null == rates || rates.size() <= 0) {
			return super.getItem(position);
		}
		
		return rates.get(position).label;
	}
	
	public String getCode(int position) {
		// Returns an empty string rather than failing when no rates are loaded.
		if (null == rates || rates.size() <= 0) {
			return "";
		}
		
		return rates.get(position).code;
	}
	
	public int getCount() {
		
		if (null != rates) {
			return rates.size();
		}
		
		return 0;
	}

	public void loadRates(Set<String> rates) {

		// Captures the capital letters inside square brackets that follow a word and a
		// parenthesised "+" code. For example, "Poland (+48) [PL]" yields "PL".
		Pattern p = Pattern.compile("\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]");
		// get list of available and supported codes.
		this.rates = new ArrayList<RateItem>(rates.size());
		for (int i = 0; i < countries.length; i++) {

			String country = countries[i];

			// exclude countries for which we do not have rates
			Matcher m = p.matcher(country);
			while (m.find()) {
				String code = m.group(1);
				// Keeps the entry only if its code is non-empty and present in the rate set.
				// Entries that do not match the pattern are skipped.
				if (!StringUtils.isEmpty(code) && rates.contains(code)) {
					this.rates.add(new RateItem(country, code));
				}
			}
			
		}
		this.rates.trimToSize();
		
	}
	
	
    public class RateItem {
    	
    	public final String label;
    	public final String code;
    	
    	public RateItem(String label, String code) {
    		this.label = label;
    		this.code = code; 
    	}
    }
}
