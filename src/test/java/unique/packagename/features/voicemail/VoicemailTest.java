/*
 * Sends a siplink voicemail list to a registered account as a plain-text SIP MESSAGE. It checks
 * that the list fills the static MainVoicemailActivity.voicemails and the screens built from it.
 * The message helper builds one voicemail_message element per call. Message types 0 and 2 split
 * the two entries between the new and old counts, one each. The second test puts line breaks and
 * indentation between the elements and requires that they add no extra entries.
 */
package unique.packagename.features.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.engine.RemotePeer;
import unique.packagename.sip.SipTestSupport;

/** Job 22: the voicemail list the server sends over the siplink channel, shown by the voicemail screens. */
public class VoicemailTest extends SipTestSupport {

    @Test
    public void siplinkVoicemailListFillsTheVoicemailScreens() throws Exception {
        registerAccount("1000");
        RemotePeer.message("\"siplink\" <sip:siplink@sip.example>", "text/plain",
                "SIPLINK_COMMAND : voicemail messages : <voicemail_messages>"
                + message("7", "5551234", "Ann", 0) + message("8", "5554321", "Bob", 2)
                + "</voicemail_messages>");
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Waiting for exactly two entries means both elements were parsed before any
                // screen is built from the static list.
                return MainVoicemailActivity.voicemails.size() == 2;
            }
        }));

        MainVoicemailActivity home = Robolectric.buildActivity(MainVoicemailActivity.class).setup().get();
        assertTrue(screenText(home), screenText(home).contains("New voicemail (1)"));
        assertTrue(screenText(home), screenText(home).contains("Old voicemail (1)"));
        // Tapping the first row opens VoicemailList. That list must show Ann, the type-0 entry,
        // and must not show Bob, so it only holds messages of the row picked.
        Shadows.shadowOf(home.getListView()).performItemClick(0);
        Intent toList = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(VoicemailList.class.getName(), toList.getComponent().getClassName());
        VoicemailList list = Robolectric.buildActivity(VoicemailList.class, toList).setup().get();
        idle();
        assertTrue(screenText(list), screenText(list).contains("Ann"));
        assertTrue(screenText(list), !screenText(list).contains("Bob"));
    }

    @Test
    public void voicemailListWithLineBreaksShowsOnlyItsMessages() throws Exception {
        registerAccount("1000");
        RemotePeer.message("\"siplink\" <sip:siplink@sip.example>", "text/plain",
                "SIPLINK_COMMAND : voicemail messages : <voicemail_messages>\n  "
                + message("9", "5551234", "Ann", 0) + "\n  " + message("10", "5554321", "Bob", 2)
                + "\n</voicemail_messages>");
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Matching on id 9 tells this test's list apart from one holding ids 7 and 8. The
                // size check after the wait then requires exactly two entries despite the
                // whitespace.
                for (VoicemailParser.VoicemailMessage m : MainVoicemailActivity.voicemails) {
                    if ("9".equals(m.id)) return true;
                }
                return false;
            }
        }));

        MainVoicemailActivity home = Robolectric.buildActivity(MainVoicemailActivity.class).setup().get();
        assertEquals(2, MainVoicemailActivity.voicemails.size());
        assertTrue(screenText(home), screenText(home).contains("New voicemail (1)"));
    }

    private static String message(String id, String number, String name, int type) {
        return "<voicemail_message><id>" + id + "</id><caller_ani>" + number + "</caller_ani><display_name>"
                + name + "</display_name><message_type>" + type + "</message_type>"
                + "<message_start>2014-05-06 10:11:12</message_start><duration>12</duration></voicemail_message>";
    }
}
