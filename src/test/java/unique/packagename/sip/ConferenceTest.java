package unique.packagename.sip;

import static org.junit.Assert.assertTrue;

import com.jalvatra.sip.Conference;
import com.jalvatra.sip.NoOpSipListener;
import com.jalvatra.sip.SipUri;

import org.junit.Test;

/** Job 12: two calls merged into a conference and split again (the in-call menu's "conference"). */
public class ConferenceTest extends SipTestSupport {

    @Test
    public void twoCallsMergeIntoAConference() throws Exception {
        registerAccount("1000");
        dial("5551234", 1);
        assertTrue(waitFor(confirmed()));
        final com.jalvatra.sip.SipCall first = calls.getActiveCall();
        controller().makeCall(SipUri.create("2001", "sip.example", "5552345", ""), false);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return calls.getActiveCall() != first && calls.getActiveCall().isConfirmed();
            }
        }));
        final Conference[] merged = new Conference[1];
        controller().addListener(new NoOpSipListener() {
            @Override
            public void onConferenceStart(Conference conference) {
                merged[0] = conference;
            }
        });
        controller().makeConference();
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return merged[0] != null;
            }
        }));
        controller().endConference(merged[0]);
    }
}
