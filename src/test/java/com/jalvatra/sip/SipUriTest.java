/*
 * Checks how SipUri.parse splits header-style and dialed addresses into display name, user, host
 * and params, and how the parsed value is written back as strings. It also checks how isValid,
 * isPhoneNumber and equals judge addresses. The last test does the same for the plain Uri parser
 * with a non-sip scheme. Each test parses literal inputs and compares single getters, so a parser
 * change shows up as a mismatch on a named field.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalvatra.util.Uri;

import unique.packagename.AppTestSupport;

public class SipUriTest extends AppTestSupport {

    @Test
    public void aFromHeaderGivesNameUserHostAndParams() {
        // The quoted name becomes the display name without quotes, and ";transport=tls" inside the
        // angle brackets is kept as params together with its leading semicolon.
        SipUri uri = SipUri.parse("\"Alice Smith\" <sip:4100001@sip.example;transport=tls>");
        assertEquals("Alice Smith", uri.getDisplayName());
        assertEquals("4100001", uri.getUser());
        assertEquals("sip.example", uri.getHost());
        assertEquals(";transport=tls", uri.getParams());
        assertEquals("sip:4100001@sip.example;transport=tls", uri.getUriStringWithScheme());
        assertEquals("\"Alice Smith\" sip:4100001@sip.example;transport=tls",
                uri.getUriStringWithSchemeWithDisplayname());

        // Without a quoted name or params, the display name is null while params is the empty
        // string, so callers must test the two differently.
        SipUri bare = SipUri.parse("<sip:4100001@sip.example>");
        assertNull(bare.getDisplayName());
        assertEquals("", bare.getParams());
        assertEquals(uri.getUser() + "@" + uri.getHost(), bare.getUriString());
    }

    @Test
    public void paramsAfterTheClosingBracketStayOutOfTheAddress() {
        // The ";tag=a1" after the closing bracket is not taken into the user or the host.
        SipUri uri = SipUri.parse("\"Bob\" <sip:4100002@sip.example>;tag=a1");
        assertEquals("4100002", uri.getUser());
        assertEquals("sip.example", uri.getHost());
    }

    @Test
    public void aDialedNumberHasNoHostAndLosesEverythingFromTheHash() {
        // Surrounding spaces are trimmed and "#99" is dropped, leaving user "48221234567"; with no
        // "@" the host is null and toString prints "sip:" plus the user only.
        SipUri dialed = SipUri.parse(" 48221234567#99 ");
        assertEquals("48221234567", dialed.getUser());
        assertNull(dialed.getHost());
        assertTrue(dialed.hasEmptyHost());
        assertEquals("sip:48221234567", dialed.toString());
        assertTrue(dialed.isPhoneNumber());
        assertFalse(new SipUri("bob", "sip.example", "", "").isPhoneNumber());
        // a numeric display name makes a login-named peer a phone number
        assertTrue(new SipUri("bob", "sip.example", "+48(22)123", "").isPhoneNumber());
        // The cast picks the String overload; a null input gives a null result rather than an
        // exception.
        assertNull(SipUri.parse((String) null));
    }

    @Test
    public void addressChecksAndPlainUris() {
        assertTrue(SipUri.isValid("sip:4100001@sip.example"));
        assertTrue(SipUri.isValid("alice.s@sip.example"));
        assertFalse(SipUri.isValid("a@b"));
        assertFalse(SipUri.isValid("alice"));
        assertFalse(SipUri.parse("alice").equals(SipUri.parse("bob")));
        // Equality ignores the display name and the brackets, so the same user and host compare
        // equal.
        assertTrue(SipUri.parse("sip:alice@h").equals(SipUri.parse("\"A\" <sip:alice@h>")));

        Uri plain = Uri.parse("im:bob@chat.example");
        assertEquals("bob", plain.getUser());
        assertEquals("chat.example", plain.getHost());
        assertFalse(Uri.parse("bob").isValid());
    }
}
