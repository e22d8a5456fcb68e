/*
 * Maps an international phone number to candidate country entries from the countries_list string
 * array resource. lookupCountries strips a "+", "00" or "011" prefix, matchCountries narrows the
 * entries by up to three leading digits through filterCountriesByCode, and each surviving entry is
 * parsed into a Country. getPrefix and findCountry sit on top of lookupCountries and each picks
 * one candidate. The resource array is loaded on the first filter and cached in countryNames for
 * the life of the resolver.
 */
package unique.packagename.registration;

import android.content.Context;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class CountryCodeResolver {
    
    /**
     * Used only to read the country list resource on first use.
     */
    private Context context;
    /**
     * Lazily filled cache of raw entries, null until filterCountriesByCode first runs.
     */
    private String[] countryNames;

    public class Country {
        private String name;
        private int countryCode;
        private String prefix;
        private String source;
        
        /**
         * Parses an entry of the form name, "(+code)", then a trailing prefix: "A (+12) [34]"
         * gives name "A", countryCode 12 and prefix "[34]". An entry without "(+" makes p1 -1 and
         * substring throws, and a non-numeric code throws NumberFormatException.
         */
        public Country(String source) {
            this.source = source;
            int p1 = source.indexOf("(+");
            int p2 = source.indexOf(")", p1);
            int p3 = ("(+").length();
            name = source.substring(0, p1).trim();
            countryCode = Integer.parseInt(source.substring(p1 + p3, p2));
            prefix = source.substring(p2 + 1).trim();
        }
        public int getCountryCode() {
            return countryCode;
        }
        public String getSource() {
            return source;
        }
        // Strips the first and last character of the prefix
        public String getDialCode() {
            // For prefix "[34]" this returns "34"; a prefix shorter than two characters throws.
            return prefix.substring(1).substring(0, prefix.length() - 2);
        }

        public String toString() {
            return "Country [name=" + name + ", countryCode=" + countryCode + ", prefix=" + prefix + "]";
        }
    }
    
    public CountryCodeResolver(Context context) {
        this.context = context;
    }
    private boolean hasCountries(Country[] countries) {
        if(countries != null && countries.length > 0)
            return true;
        else
            return false;
    }
    /**
     * Returns the dial code of the first candidate, or an empty string when the number is too
     * short, has no international prefix or matches nothing.
     */
    public String getPrefix(String phoneNumber) {
        Country[] countries = lookupCountries(phoneNumber);
        
        if(hasCountries(countries))
            return countries[0].getDialCode();
        else
            return "";
    }
    
    /**
     * Prefers the candidate whose whole source entry equals countryName ignoring case, so the name
     * must be the full entry text and not only the country part. Otherwise it falls back to the
     * first candidate, and it returns null when there are none.
     */
    public Country findCountry(String phoneNumber, String countryName) {
        Country[] countries = lookupCountries(phoneNumber);
        Country result = null;
        
        if(!StringUtils.isEmpty(countryName)) {
            // Keeping result == null in the condition ends the scan at the first match.
            for(int i = 0; result == null && countries != null && i < countries.length; ++i) {
                Country country = countries[i];
                
                if(country.getSource().equalsIgnoreCase(countryName))
                    result = country;
            }
        }
        if(result == null && countries != null && countries.length > 0)
            result = countries[0];
        
        return result;
    }
    
    /**
     * Returns null, not an empty array, for numbers under five characters or without a "+", "00"
     * or "011" prefix; for "+48123" the digits "48123" go on to matchCountries.
     */
    public Country[] lookupCountries(String phoneNumber) {
        if(phoneNumber.length() < 5 )
            return null;
        
        if(phoneNumber.startsWith("+"))
            return matchCountries(phoneNumber.substring(1));
        else if(phoneNumber.startsWith("00"))
            return matchCountries(phoneNumber.substring(2));
        else if(phoneNumber.startsWith("011"))
            return matchCountries(phoneNumber.substring(3));
        else
            return null;
    }
    
    // Narrows the candidates digit by digit, keeping the last non-empty match
    private Country[] matchCountries(String number) {
        assert number.length() > 5;
        
        // At most three digits are considered, which is the longest code the narrowing tries.
        String sub = number.substring(0, Math.min(3, number.length()));
        StringBuilder sb = new StringBuilder();
        
        int minus_zero = Character.getNumericValue(sub.charAt(0));
        sb.append(minus_zero);
        // The first digit alone selects every entry containing, for example, "+4", which also
        // covers "+48" and "+44".
        ArrayList<String> countries = filterCountriesByCode(minus_zero);
        
        for(int i = 1; i < sub.length(); ++i) {
            // Narrowing goes on only while more than one candidate remains and the next character
            // is a digit: "4812..." moves from "+4" to "+48" and stops once that leaves a single
            // entry.
            if(countries.size() > 1 && Character.isDigit(sub.charAt(i))) {
                ArrayList<String> narrowed = new ArrayList<String>();
                sb.append(Character.getNumericValue(sub.charAt(i)));
                
                narrowed = filterCountriesByCode(Integer.parseInt(sb.toString()));
                if(narrowed.size() < 1)
                    break;
                countries = narrowed;
            }
            else
                break;
        }
  
        // Each kept entry is parsed here, so a malformed resource entry throws from the Country
        // constructor.
        Country[] result = new Country[countries.size()];
        
        for(int i = 0; i < result.length; ++i) {
            result[i] = new Country(countries.get(i));
        }
        
        return result;
    }
    
    /**
     * Matches by substring, so code 1 also selects entries containing "+1" followed by more
     * digits.
     */
    private ArrayList<String> filterCountriesByCode(int code) {
        ArrayList<String> result = new ArrayList<String>();
        if(countryNames == null)
            countryNames = context.getResources().getStringArray(R.array.countries_list);

        for(int i = 0; i < countryNames.length; ++i) {
            String prefix = "+" + code;
            if(countryNames[i].contains(prefix)) {
                result.add(countryNames[i]);
            }
        }
        
        return result;
    }
}
