/*
 * Exercises text messaging over the SIP engine. RemotePeer injects incoming MESSAGE or INFO
 * requests, and the tests watch the message store and the threads and conversation screens react.
 * receive sends through peerSends, then waits until the store's thread for that login has grown
 * past its earlier size. The first test lists a thread, opens it and deletes it. The second covers
 * typing, sending, a delivery receipt and a reply in one conversation.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalvatra.messages.Message;

import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import standin.engine.RemotePeer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipTestSupport;

public class MessagesTest extends SipTestSupport {

    /**
     * The display name is the phone number and the SIP user is the login. This is why the opened
     * thread carries +48600111222 as its address and 4100777 as its login.
     */
    private static final String PEER = "\"48600111222\" <sip:4100777@sip.example>";

    private static Vector<Message> thread() {
        return thread("4100777");
    }

    private static Vector<Message> thread(String login) {
        return VippieApplication.getMessageStore().getMessages(0, login);
    }

    private void receive(String body) throws Exception {
        receive(PEER, "4100777", body);
    }

    private void receive(String from, final String login, String body) throws Exception {
        // Taking the size first makes the wait depend on growth rather than an absolute count, so
        // messages already in the thread do not matter.
        final int before = thread(login).size();
        assertTrue("delivered", peerSends(from, body));
        assertTrue("message stored", waitFor(new Condition() {
            public boolean holds() {
                return thread(login).size() > before;
            }
        }));
    }

    /**
     * The peer's MESSAGE (or, without a sender, the raw INFO); retried while the engine has no
     * account yet (the previous test's SIP shutdown may still be finishing).
     */
    private static boolean peerSends(String from, String text) throws Exception {
        // Up to 60 tries about 50 ms apart, with idle() between them, bound the retry loop to
        // roughly three seconds plus idle time.
        for (int i = 0; i < 60; i++) {
            // A null sender selects RemotePeer.info, so the text must then be a complete SIP
            // request, as in the typing test.
            int result = from == null ? RemotePeer.info(text) : RemotePeer.message(from, "text/plain", text);
            if (result == 0) {
                return true;
            }
            idle();
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void threadsTabShowsAReceivedMessageOpensAndDeletesItsThread() throws Exception {
        registerAccount("4100901");
        // The body starts with an ~[ID:...] prefix; the list check only requires that the text
        // after it appears on screen.
        receive("~[ID:501]Lunch at noon?");

        MsgThreadsActivity tab = Robolectric.buildActivity(MsgThreadsActivity.class).setup().get();
        final ListView list = (ListView) tab.findViewById(R.id.messages_threads_list);
        waitFor(new Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        String shown = screenText(tab);
        assertTrue(shown, shown.contains("Lunch at noon?"));

        Shadows.shadowOf(list).performItemClick(0);
        Intent open = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("+48600111222", open.getStringExtra("EXTRA_ADDRESS"));
        assertEquals("4100777", open.getStringExtra("EXTRA_LOGIN"));

        final View row = list.getChildAt(0);
        // Menu.NONE + 1 is the item id the delete path is driven with. The override supplies menu
        // info for row 0, since a bare RoboMenuItem carries none.
        RoboMenuItem delete = new RoboMenuItem(Menu.NONE + 1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
        assertTrue(tab.onMenuItemSelected(0, delete));
        waitFor(new Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(thread().isEmpty());
    }

    @Test
    public void conversationSendsReceivesShowsReceiptsAndTyping() throws Exception {
        registerAccount("4100902");
        Intent intent = new Intent();
        MessagesActivity.putAddressExtra(intent, "+48600111333");
        MessagesActivity.putLoginExtra(intent, "4100778");
        final MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();

        String from = "\"48600111333\" <sip:4100778@sip.example>";
        // A raw INFO announcing typing_state start. Its From matches the conversation's login
        // 4100778, so it reaches the open chat.
        String info = ("INFO sip:4100902@sip.example SIP/2.0\r\nFrom: " + from + ";tag=1\r\n"
                + "Content-Type: info/typing+xml\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<info><typing_state>start</typing_state></info>");
        assertTrue(peerSends(null, info));
        assertTrue("typing shown", waitFor(new Condition() {
            public boolean holds() {
                return screenText(chat).contains("typing");
            }
        }));

        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("Hello there");
        chat.findViewById(R.id.btn_message_send).performClick();
        assertTrue("sent", waitFor(new Condition() {
            public boolean holds() {
                Vector<Message> all = thread("4100778");
                return all.size() == 1 && all.get(0).isSent();
            }
        }));
        Message sent = thread("4100778").get(0);
        // The input field must be empty once the message has been sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.edt_message_content)).getText().toString());

        // The receipt quotes the sent message's own id from getRawVippieIDid, which is what lets
        // that stored message turn delivered.
        assertTrue(peerSends(from, "~[CONF:" + sent.getRawVippieIDid() + "]"));
        assertTrue("delivered", waitFor(new Condition() {
            public boolean holds() {
                return thread("4100778").get(0).isDelivered();
            }
        }));
        receive(from, "4100778", "~[ID:9]See you");
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return screenText(chat).contains("See you");
            }
        }));
        assertTrue(screenText(chat), screenText(chat).contains("Hello there"));
        // the thread has messages now, and the row to write the next one stays
        assertTrue(chat.findViewById(R.id.btn_message_send).isShown());
    }
}
