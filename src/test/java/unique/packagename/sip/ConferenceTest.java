/*
 * Places a call, adds a second one through the add-call picker in the in-call menu, then merges
 * the two with the conference menu item. A NoOpSipListener added to the controller records the
 * Conference it gets in onConferenceStart, and the test waits until one arrives.
 */
package unique.packagename.sip;

import static org.junit.Assert.assertTrue;

import com.jalvatra.sip.Conference;
import com.jalvatra.sip.NoOpSipListener;

import org.junit.Test;
import org.robolectric.Robolectric;

import unique.packagename.R;
import unique.packagename.contacts.ContactsActivityPopup;
import unique.packagename.dialer.NewCallingActivity;
import unique.packagename.dialer.widget.Dialpad;

/** Job 12: the in-call menu's "add call" places a second call and "conference" merges the two. */
public class ConferenceTest extends SipTestSupport {

    @Test
    public void addedCallMergesIntoAConference() throws Exception {
        registerAccount("1000");
        NewCallingActivity screen = dial("5551234", 1);
        assertTrue(waitFor(confirmed()));
        // Kept to tell the second call apart: the wait below holds once the active call is a
        // different call that is confirmed.
        final com.jalvatra.sip.SipCall first = calls.getActiveCall();
        // more -> add call opens a picker whose dialpad calls the number typed
        pressMenuItem(screen, R.id.active_call_add_call);
        // Builds the picker from the intent that the add-call menu item started.
        ContactsActivityPopup picker = Robolectric.buildActivity(ContactsActivityPopup.class, nextActivity()).setup().get();
        ((Dialpad) picker.findViewById(R.id.popup_dialpad)).setNumber("5552345");
        press(picker.findViewById(R.id.dialpad_btn_dialer_call));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return calls.getActiveCall() != first && calls.getActiveCall().isConfirmed();
            }
        }));
        // A one-element array so the anonymous listener can hand the conference back to the test.
        final Conference[] merged = new Conference[1];
        // Added before the conference item is pressed, so the start event cannot be missed.
        controller().addListener(new NoOpSipListener() {
            @Override
            public void onConferenceStart(Conference conference) {
                merged[0] = conference;
            }
        });
        pressMenuItem(screen, R.id.active_call_conference);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return merged[0] != null;
            }
        }));
    }
}
