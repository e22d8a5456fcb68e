/*
 * Checks the static number formatting used before dialling, calling formatNumber, addCountryCode
 * and normalizeLocalNumber directly with a country code and no Android runtime.
 */
package unique.packagename.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberFormatterTest {

    @Test
    public void formatKeepsTheGsmPrefixAndAddsTheCountryCode() {
        // Expected: the spaces go, the "int" prefix stays in front, and the trunk zero of "0123"
        // gives way to 44.
        assertEquals("int4412345", PhoneNumberFormatter.formatNumber("int 0123 45", "44"));
        // A null number is expected to give an empty string rather than throw.
        assertEquals("", PhoneNumberFormatter.formatNumber(null, "44"));
    }

    @Test
    public void onlyTheFirstMatchingPrefixRuleApplies() {
        assertEquals("44123", PhoneNumberFormatter.addCountryCode("0123", "44"));
        assertEquals("44123", PhoneNumberFormatter.addCountryCode("123", "44"));
        assertEquals("44123", PhoneNumberFormatter.addCountryCode("44123", "44"));
        assertEquals("123", PhoneNumberFormatter.addCountryCode("+123", "44"));
        // "011" is dropped and nothing is added after it, so the result is "4912" and not
        // "444912".
        assertEquals("4912", PhoneNumberFormatter.addCountryCode("0114912", "44"));
    }

    @Test
    public void defaultCountryDropsAKnownAreaCodeAfterTheTrunkZero() {
        // For 55 the digits 12 after the zero are expected to go, but 99 on the next line stays.
        assertEquals("55345678", PhoneNumberFormatter.formatNumber("012345678", "55"));
        assertEquals("55995678", PhoneNumberFormatter.formatNumber("0995678", "55"));
    }

    @Test
    public void localNormalisationStripsInternationalPrefixesAndOwnCode() {
        assertEquals("123", PhoneNumberFormatter.normalizeLocalNumber("+44123", "44"));
        assertEquals("123", PhoneNumberFormatter.normalizeLocalNumber("0123", "44"));
    }
}
