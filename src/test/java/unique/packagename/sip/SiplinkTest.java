package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvatra.messages.Message;

import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;

/**
 * Job 21: commands go to the siplink server as MESSAGEs; the first reply makes the app ask for the
 * SMS that came while it was offline, and those land in the messages store.
 */
public class SiplinkTest extends SipTestSupport {

    private static final String SIPLINK = "\"siplink\" <sip:siplink@sip.example>";

    @Test
    public void siplinkCommandsReachTheServerAndItsRepliesAreHandled() throws Exception {
        registerAccount("1000");
        // a first reply from the siplink server: the account state
        assertEquals(0, RemotePeer.message(SIPLINK, "text/plain", "SIPLINK_COMMAND : account state : 12.50\r\n"));

        // the first reply makes the app fetch the SMS that came while it was offline
        assertTrue("offline SMS asked", waitFor(sent("Get SMS messages")));
        assertEquals(0, RemotePeer.message(SIPLINK, "text/plain",
                "SIPLINK_COMMAND : sms messages : <sms_messages><sms_message><from_number>4100777</from_number>"
                + "<to_number>1000</to_number><id_sms>31</id_sms>"
                + "<delivery_time>05/06/2014 10:11:12 AM UTC</delivery_time>"
                + "<sms_text>Call me back</sms_text><display_name>Ann</display_name></sms_message>"
                + "</sms_messages>"));
        assertTrue("sms stored", waitFor(new Condition() {
            public boolean holds() {
                return !messages().isEmpty();
            }
        }));
        assertEquals("Call me back", messages().get(0).getBody());
        assertEquals(Message.DIRECTION_INCOMING, messages().get(0).getDirection());
        assertEquals(1, VippieApplication.getMessageStore().getThreads(0).size());
    }

    @Test
    public void offlineSmsInIndentedXmlLandAfterAnEmptyOne() throws Exception {
        registerAccount("1000");
        assertEquals(0, RemotePeer.message(SIPLINK, "text/plain", "SIPLINK_COMMAND : sms messages : <sms_messages>\n"
                + "  <sms_message>\n    <from_number>4100778</from_number>\n    <sms_text></sms_text>\n"
                + "    <display_name>Ann</display_name>\n  </sms_message>\n"
                + "  <sms_message>\n    <from_number>4100778</from_number>\n    <sms_text>Call me back</sms_text>\n"
                + "    <display_name>Ann</display_name>\n  </sms_message>\n</sms_messages>"));
        assertTrue("second sms stored", waitFor(new Condition() {
            public boolean holds() {
                for (Message m : VippieApplication.getMessageStore().getMessages(0, "4100778")) {
                    if ("Call me back".equals(m.getBody())) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    /** Holds once the engine was given the command as a MESSAGE to the siplink user. */
    private static Condition sent(final String command) {
        return new Condition() {
            public boolean holds() {
                return Pattern.compile("MESSAGE sip:siplink@sip\\.example\\S*\nSIPLINK_COMMAND : " + command + "\r\n")
                        .matcher(RemotePeer.sent()).find();
            }
        };
    }

    private static Vector<Message> messages() {
        return VippieApplication.getMessageStore().getMessages(0, "4100777");
    }
}
