package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvatra.messages.Message;

import java.util.Vector;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;

/** Job 21: offline SMS the server sends over the siplink channel land in the messages store. */
public class SiplinkTest extends SipTestSupport {

    @Test
    public void siplinkSmsMessagesAreStoredAsAThread() throws Exception {
        registerAccount("1000");
        assertEquals(0, RemotePeer.message("\"siplink\" <sip:siplink@sip.example>", "text/plain",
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

    private static Vector<Message> messages() {
        return VippieApplication.getMessageStore().getMessages(0, "4100777");
    }
}
