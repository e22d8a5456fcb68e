package unique.packagename.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvatra.messages.Message;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.engine.RemotePeer;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceInfo;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.balance.VpsBalanceProvider;
import unique.packagename.features.balance.bonus.BonusItem;

/**
 * Job 21: commands go to the siplink server as MESSAGEs; its replies (account state, offline SMS)
 * reach the balance and the messages store.
 */
public class SiplinkTest extends SipTestSupport {

    private static final String SIPLINK = "\"siplink\" <sip:siplink@sip.example>";

    @Test
    public void siplinkCommandsReachTheServerAndItsRepliesAreHandled() throws Exception {
        registerAccount("1000");
        final VpsBalanceProvider balance = new VpsBalanceProvider(VippieApplication.getSipManager().getSiplinkManager());
        balance.addListener(new BalanceProvider.BalanceListener() {
            public void onBalanceChanged(BalanceInfo balanceInfo) {
            }

            public void onBonusesChanged(CopyOnWriteArrayList<BonusItem> bonuses) {
            }
        });
        balance.check(BalanceProvider.BalanceTrigger.REFRESH);
        assertTrue("account state asked", waitFor(sent("Get account")));

        assertEquals(0, RemotePeer.message(SIPLINK, "text/plain", "SIPLINK_COMMAND : account state : 12.50\r\n"));
        assertTrue("balance read", waitFor(new Condition() {
            public boolean holds() {
                return balance.getBalance() != null;
            }
        }));
        assertEquals("12.50", balance.getBalance().balanceText);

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
