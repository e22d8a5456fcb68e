/*
 * Turns dialled numbers into international digits without a leading "+" or "00". formatNumber
 * strips an "int" GSM marker and removes non-digits. It then prepends the country code and puts
 * the marker back. For the default country code, the checked helper also drops a listed two-digit
 * area code that follows a trunk 0. normalizeLocalNumber goes the other way: it removes
 * international prefixes and the given code.
 */
package unique.packagename.sip;

public class PhoneNumberFormatter {
	
	public static String defaultCountryCode = "55";
	private static String[] areaCodes = {"12", "13", "14", "15", "16", "17", "18", "19", "21", "23", "24", "25", "26", "27", "28", "29", "31", "32", "34", "35", "36", "38", "41", "42", "43", "45", "46", "47", "48", "49", "51", "52", "53", "54", "56", "57", "58", "61", "62", "63", "64", "65", "67", "69", "71", "72", "75", "81", "84", "85", "89", "91", "95", "96", "98"};
	
	public static String formatNumber(String toCallNumber, String countryCode) {

		if (toCallNumber != null) {

			String gsmCall = "int";
			boolean isGsmCall = toCallNumber.startsWith(gsmCall);
			if (isGsmCall) {
				// replace removes every occurrence of "int", not only the leading one, before the
				// digits are extracted.
				toCallNumber = toCallNumber.replace(gsmCall, "");
			}

			toCallNumber = PhoneNumberFormatter.stripNonDigits(toCallNumber);
			
			// Default country code format is more complex
			if (countryCode.equals(defaultCountryCode)) {
				// Example with "55": "012345678" becomes "12345678" after the 0; "12" is a listed
				// area code, so it becomes "345678", and the result is "55345678".
				toCallNumber = PhoneNumberFormatter.addCountryCodeChecked(toCallNumber, countryCode);
			} else {
				toCallNumber = PhoneNumberFormatter.addCountryCode(toCallNumber, countryCode);
			}

			if (isGsmCall) {
				toCallNumber = gsmCall + toCallNumber;
			}
			return toCallNumber;
		}
		return "";
	}

	/**
	 * The prefix checks are separate ifs, not else-ifs, so "+00…" loses both. A trunk 0 is
	 * replaced by the code, and the code is then removed from the start. With "55", "0119" becomes
	 * "55119" and then "119", and "+5511987" becomes "11987". replaceFirst treats aSettings as a
	 * regular expression.
	 */
	public static String normalizeLocalNumber(String aString, String aSettings) {
		if (aString.startsWith("+")) {
			aString = aString.substring(1);
		}
		if (aString.startsWith("00")) {
			aString = aString.substring(2);
		}
		if (aString.startsWith("011")) {
			aString = aString.substring(3);
		}

		if (aString.startsWith("0")) {
			aString = aSettings + aString.substring(1);
		}

		if (aString.startsWith(aSettings)) {
			aString = aString.replaceFirst(aSettings, "");
		}

		return aString;
	}
	
	/**
	 * A "+" anywhere in the input yields exactly one leading "+". For example, "(11) 9-8+7"
	 * becomes "+11987", while "(11) 987" becomes "11987".
	 */
	protected static String stripNonDigits(String s) {
		if (s.contains("+")) {
			s = "+" + s.replaceAll("\\D", "");
		} else {
			s = s.replaceAll("\\D", "");
		}
		return s;
	}
	
	/**
	 * The branches are tested in order, so "00" wins over "011" and "0". With "55": "+4412" →
	 * "4412", "0112" → "112", "0123" → "55123", "123" → "55123", and "5512" stays unchanged.
	 */
	public static String addCountryCode(String s, String countryCode) {
		if (s.startsWith("+")) {
			s = s.substring(1);
		} else if (s.startsWith("00")) {
			s = s.substring(2);
		} else if (s.startsWith("011")) {
			s = s.substring(3);
		} else if (s.startsWith("0")) {
			s = countryCode + s.substring(1);
		} else if (!s.startsWith(countryCode)) {
			s = countryCode + s;
		}
		return s;
	}

	/**
	 * Unlike addCountryCode, this has no "011" branch, so "011…" falls into the trunk-0 case and
	 * can lose a listed area code. With "55", "01199" becomes "1199", loses "11", and ends as
	 * "5599".
	 */
	protected static String addCountryCodeChecked(String s, String countryCode) {
		if (s.startsWith("+")) {
			s = s.substring(1);
		} else if (s.startsWith("00")) {
			s = s.substring(2);
		} else if (s.startsWith("0")) {
			String stripped = s.substring(1);
			
			if (hasKnownAreaCode(stripped)) {
				// remove 2 digit area code
				stripped = stripped.substring(2);
			}
			s = countryCode + stripped;
			
		} else if (!s.startsWith(countryCode)) {
			s = countryCode + s;
		}
		return s;
	}
	
	/**
	 * Compares only the first two characters against the fixed list; an empty or one-digit number
	 * gives false.
	 */
	protected static boolean hasKnownAreaCode(String number) {
		for (String area : areaCodes) {
			if (number.startsWith(area)) {
				return true;
			}
		}
		
		return false;
	}
	
}
