/*
 * Checks presence in both directions. A NOTIFY built by notify is injected through RemotePeer, and
 * the contact's status is read back from the presence manager. The own status is sent with
 * MyProfileActivity.sendStatusToSip and confirmed through log lines. The second test parses a
 * two-resource NOTIFY directly with MimeMessage and PresenceInfo, with no account, and checks that
 * each resource takes its status from its own PIDF part.
 */
package unique.packagename.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvatra.sip.PresenceManager.PresenceStatus;
import com.jalvatra.sip.SipUri;

import java.util.Map;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.sip.SipTestSupport;

/** Job 17: RLMI presence NOTIFY marks the contact's status; the own status is published to the engine. */
public class PresenceTest extends SipTestSupport {

    @Test
    public void rlmiNotifyMarksContactOnlineAndOwnStatusIsPublished() throws Exception {
        registerAccount("1000");
        assertEquals(0, RemotePeer.rlmiNotify("multipart/related", notify("4100777", "open", "At work")));
        assertTrue("contact online", waitFor(new Condition() {
            public boolean holds() {
                // The contact given basic open must reach status 2, while 4100888, never named in
                // a NOTIFY, reads 3.
                return status("4100777") == 2;
            }
        }));
        assertEquals(3, status("4100888"));

        MyProfileActivity.sendStatusToSip("Out for lunch");
        assertTrue("published to the engine", waitFor(new Condition() {
            public boolean holds() {
                return logged("presence published (0) status: 2 text: Out for lunch")
                        && logged("presenceNoteCallback()");
            }
        }));
    }

    @Test
    public void eachResourceOfAListReadsItsOwnPidfPart() throws Exception {
        String one = notify("4100777", "open", "At work");
        String two = notify("4100778", "push", "Asleep");
        String pidf = "--b\r\nContent-Type: application/pidf+xml";
        // Joins two NOTIFYs into one. It keeps the first RLMI part with a second resource added to
        // its list, then the first PIDF part up to the closing boundary, then the second PIDF part
        // with its closing boundary.
        String both = one.substring(0, one.indexOf(pidf))
                .replace("\"/></list>", "\"/><resource uri=\"sip:4100778@sip.example\"/></list>")
                + one.substring(one.indexOf(pidf), one.indexOf("--b--")) + two.substring(two.indexOf(pidf));
        Map<String, PresenceStatus> entries = PresenceInfo.parse(MimeMessage.parse(both)).getEntries();
        assertEquals(2, entries.get("4100777").getStatus());
        // Status 6 for 4100778 comes from its push basic, which shows it did not inherit the first
        // part's status 2.
        assertEquals(6, entries.get("4100778").getStatus());
    }

    private static int status(String login) {
        return VippieApplication.getSipManager().getPresenceManager()
                .getPresenceStatus(SipUri.create(login, "sip.example", "", "")).getStatus();
    }

    /** The raw NOTIFY of the resource list sip:1000@sip.example with one contact's PIDF part. */
    public static String notify(String login, String basic, String note) {
        String uri = "sip:" + login + "@sip.example";
        // Parts are separated by --b lines and the body ends with --b--, the markers the second
        // test cuts on.
        return "NOTIFY sip:1000@127.0.0.1 SIP/2.0\r\n"
                + "Event: presence\r\n"
                + "Content-Type: multipart/related;type=\"application/rlmi+xml\";boundary=\"b\"\r\n\r\n"
                + "--b\r\nContent-Type: application/rlmi+xml\r\n\r\n"
                + "<?xml version=\"1.0\"?><list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"sip:1000@sip.example\""
                + " version=\"1\" fullState=\"true\"><resource uri=\"" + uri + "\"/></list>\r\n"
                + "--b\r\nContent-Type: application/pidf+xml\r\n\r\n"
                + "<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + uri
                + ";transport=tcp\"><tuple id=\"t1\"><status><basic>" + basic + "</basic></status>"
                + "<alc>20140506101112</alc></tuple><note><text>" + note + "</text></note></presence>\r\n"
                + "--b--\r\n";
    }
}
