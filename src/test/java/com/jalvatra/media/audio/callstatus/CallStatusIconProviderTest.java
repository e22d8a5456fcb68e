/*
 * Feeds engine report text to CallStatusIconProvider and checks the parsed MOS and SRTP state
 * through the resource ids of the icons it returns; a NumberFormatException from a bad MOS value
 * is expected to reach the caller.
 */
package com.jalvatra.media.audio.callstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unique.packagename.AppTestSupport;
import unique.packagename.R;

public class CallStatusIconProviderTest extends AppTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric records which resource a drawable was loaded from, so icons are compared by
     * resource id.
     */
    private static int resourceOf(Drawable drawable) {
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void theEngineReportPicksTheQualityAndEncryptionIcons() {
        CallStatusIconProvider icons = new CallStatusIconProvider();
        // CRLF line ends and a blank line are accepted; MOS 4.2 gives the very good icon.
        icons.parseReport("Call time: 00:12\r\nMOS=4.2\r\n\r\nSRTP: Active\r\n");
        assertTrue(icons.isQualityKnown());
        assertEquals(R.drawable.ic_call_quality_mos_very_good, resourceOf(icons.getQualityIcon(context)));
        assertEquals(R.drawable.call_encrypted, resourceOf(icons.getEncryptionIcon(context)));

        // a later report without an SRTP line keeps the encryption state; the last MOS wins
        icons.parseReport("MOS=4.4\nMOS=3.09\n");
        // MOS 3.09 gives the poor icon.
        assertEquals(R.drawable.ic_call_quality_mos_poor, resourceOf(icons.getQualityIcon(context)));
        assertTrue(icons.isEncrypted());

        // Spaces around '=' are accepted, an explicit Inactive clears encryption, and MOS 3.1
        // gives the very good icon.
        icons.parseReport("SRTP: Inactive\nMOS = 3.1");
        assertFalse(icons.isEncrypted());
        assertEquals(R.drawable.call_unencrypted, resourceOf(icons.getEncryptionIcon(context)));
        assertEquals(R.drawable.ic_call_quality_mos_very_good, resourceOf(icons.getQualityIcon(context)));
    }

    @Test
    public void zeroMeansUnknownAndOutOfRangeShowsNoIcon() {
        CallStatusIconProvider icons = new CallStatusIconProvider();
        // A fresh provider has no quality icon.
        assertNull(icons.getQualityIcon(context));
        icons.parseReport("MOS=0.0");
        assertFalse(icons.isQualityKnown());
        icons.parseReport("MOS=4.5");
        assertTrue(icons.isQualityKnown());
        // MOS 4.5 counts as known yet maps to no icon.
        assertNull(icons.getQualityIcon(context));
        // reset returns quality to unknown.
        icons.reset();
        assertFalse(icons.isQualityKnown());
        try {
            icons.parseReport("MOS=n/a");
            throw new AssertionError("a bad MOS must fail the report (the caller resets the icons)");
        } catch (NumberFormatException expected) {
        }
    }
}
