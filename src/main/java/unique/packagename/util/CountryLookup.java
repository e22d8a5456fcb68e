/*
 * Maps a country code to a country name by scanning a string-array resource for the row that
 * contains the code in square brackets.
 */
package unique.packagename.util;

import android.content.Context;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class CountryLookup {
	private Context context;
	private String[] countries;
	
	public CountryLookup(Context context) {
		this.context = context;
		this.countries = context.getResources().getStringArray(R.array.countries_list);
	}
	
	public String findCountry(String code) {
		for (int i = 0; i < countries.length; i++) {
			String row = countries[i];
			if (matchesCountry(row, code)) {
				return extractName(row);
			}
		}
		
		// If no row matches, the result is an empty string.
		return "";
	}

	private boolean matchesCountry(String row, String countryCode) {
		// The code is upper-cased before the check, and it must not be null.
		return row.contains("[" + countryCode.toUpperCase(java.util.Locale.ROOT) + "]");
	}

	private String extractName(String row) {
		try {
			int nameFrom = 0;
			// The end index is one character before "(": for "Abc (x)" the index of "(" is 4,
			// which gives "Abc". With no "(" the end is -2 and the result is empty.
			int nameTo = row.indexOf("(") - 1;

			if (nameFrom > -1 && nameTo > nameFrom) {
				return row.substring(nameFrom, nameTo);
			}
		} catch (Exception ex) {
			LogFacade.error("Error getting country name from row", ex);
		}
		return "";
	}
}
