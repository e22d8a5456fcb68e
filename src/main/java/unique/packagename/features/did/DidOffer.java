/*
 * Parses one number offer from a JSON object with short keys, prints it as a space-separated line,
 * and turns a country-grouped map of offers into one log text.
 */
package unique.packagename.features.did;

import java.util.TreeMap;

import org.json.JSONObject;

import com.jalvatra.util.LogFacade;

public class DidOffer {
    /**
     * The public keys are also used by DidOfferProvider to build its area and buy requests.
     */
    public static String idKey = "id";
    public static String countryCodeKey = "cc";
    public static String countryKey = "co";
    private String periodDaysKey = "pd";
    private String monthsKey = "pn";
    private String monthlyPriceKey = "pc";
    private String setupPriceKey = "sc";

    public int id;
    public String countryCode = "";
    public String country = "";
    public int periodDays;
    public int months;
    public double monthlyPrice;
    public double setupPrice;

    public DidOffer(JSONObject json) {
        // Values are read before any field is set, so on any parse failure the offer keeps id 0,
        // empty strings and zero prices.
        try {
            int id = json.getInt(idKey);
            String countryCode = json.getString(countryCodeKey);
            String country = json.getString(countryKey);
            int periodDays = json.getInt(periodDaysKey);
            int months = json.getInt(monthsKey);
            double monthlyPrice = json.getDouble(monthlyPriceKey);
            double setupPrice = json.getDouble(setupPriceKey);

            this.id = id;
            this.countryCode = countryCode;
            this.country = country;
            this.periodDays = periodDays;
            this.months = months;
            this.monthlyPrice = monthlyPrice;
            this.setupPrice = setupPrice;
        } catch (Exception e) {
            LogFacade.error("Error parsing DidOffer Json", e);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(id).append(" ");
        sb.append(countryCode).append(" ");
        sb.append(country).append(" ");
        sb.append(periodDays).append(" ");
        sb.append(months).append(" ");
        sb.append(monthlyPrice).append(" ");
        sb.append(setupPrice).append("\n");

        return sb.toString();
    }

    /**
     * Walks countries in the map's sorted key order; since each toString already ends in a
     * newline, the extra one leaves a blank line after every offer, and an empty map gives an
     * empty string.
     */
    public static String describeOffers(TreeMap<String, DidOffer[]> offers)
    {
        String text = "";

        for (DidOffer[] countries : offers.values())
        {
            for (int i = 0; i < countries.length; ++i)
            {
                text += countries[i].toString() + "\n";
            }
        }

        return text;
    }
}
