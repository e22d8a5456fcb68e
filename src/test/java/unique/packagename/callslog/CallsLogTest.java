/*
 * Fills the calls log store and checks the calls-log tab, the contact details screen opened from
 * it, and how stored numbers are shown. In the first test, repeated calls from one number form one
 * row of the tab. A click on that row opens ContactInfoActivity with the row's call ids, and
 * removing those calls in edit mode closes the details screen and shrinks both the store and the
 * tab. The second test checks how outgoing and incoming numbers are rewritten and displayed. The
 * store is emptied before each test, so counts start from zero.
 */
package unique.packagename.callslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.callslog.CallsLogStore;
import com.jalvatra.sip.SipUri;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import unique.packagename.AppTestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.widget.LinearListView;

public class CallsLogTest extends AppTestSupport {

    private CallsLogStore store;

    @Before
    public void emptyLog() {
        store = VippieApplication.getCallsLogStore();
        store.deleteAll();
    }

    private void logCall(String user, int type, long at) {
        // Every call logged here has host sip.example and duration 30, and the user string is
        // passed both as the user and as the third argument of SipUri.create.
        store.addCall(SipUri.create(user, "sip.example", user, ""), type, 30, new Date(at));
    }

    @Test
    public void tabGroupsCallsAndContactHistoryDeletesEntries() {
        long now = System.currentTimeMillis();
        // Two type-2 calls from one number and one type-1 call from alice give two rows, the
        // number's row labelled "Unknown (2)" and shown with a "+".
        logCall("48600100200", 2, now - 60000);
        logCall("48600100200", 2, now - 30000);
        logCall("alice", 1, now);

        CallsLogActivity tab = Robolectric.buildActivity(CallsLogActivity.class).setup().get();
        ListView list = tab.getListView();
        assertEquals(2, list.getAdapter().getCount());
        String shown = screenText(tab);
        assertTrue(shown, shown.contains("alice"));
        assertTrue(shown, shown.contains("Unknown (2)"));
        assertTrue(shown, shown.contains("+48600100200"));

        // Position 1 is the grouped number row here, so the started details intent carries both of
        // its call ids.
        Shadows.shadowOf(list).performItemClick(1);
        Intent details = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getLongArrayExtra("extra_call_log_ids").length);

        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, details).setup().get();
        LinearListView incoming = (LinearListView) info.findViewById(unique.packagename.R.id.contact_callog_incoming);
        assertEquals(2, incoming.getChildCount());
        // Both grouped calls are type 2 and are listed under incoming, which leaves the outgoing
        // section hidden.
        assertEquals(View.GONE, info.findViewById(unique.packagename.R.id.contacts_call_log_section_outgoing).getVisibility());

        // The remove buttons are checked only after the edit toggle is clicked.
        info.findViewById(unique.packagename.R.id.edit_calllog).performClick();
        View remove = incoming.getChildAt(0).findViewById(unique.packagename.R.id.calllog_row_remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // The removal finishes through posted looper work, so idle runs before the row count is
        // read.
        idle();
        assertEquals(1, incoming.getChildCount());
        incoming.getChildAt(0).findViewById(unique.packagename.R.id.calllog_row_remove).performClick();
        idle();
        assertTrue("closes when its calls are gone", info.isFinishing());

        CallsLogEntry[] left = store.getAllCalls();
        assertEquals(1, left.length);
        assertEquals("alice", left[0].getNumber());
        assertEquals(1, tab.getListView().getAdapter().getCount());
    }

    @Test
    public void storedNumbersAreNormalisedAndIncomingNumbersGetAPlus() {
        // Country code 48 is what the stored numbers below are normalised against.
        VippieApplication.getSettings().getSettingsManager().get("settings_key_country_code").set("48");
        // The outgoing number "int0221234567" is stored with "int0" replaced by "int48", which is
        // why the prefix lookup "int48221234567" finds it; its display name becomes "0221234567".
        store.addCall(SipUri.create("int0221234567", "sip.example", "int0221234567", ""), 1, 5, new Date());
        store.addCall(SipUri.create("4100777", "sip.example", "48600100200", ""), 0, 5, new Date());
        store.addCall(SipUri.create("alice", "sip.example", "alice", ""), 2, 0, new Date());

        CallsLogEntry outgoing = store.getCallsByNumberPrefix("int48221234567")[0];
        assertEquals("0221234567", outgoing.getDisplayname());
        // A type-0 call shows its number with a leading "+", a type-2 call from alice keeps the
        // plain name, and a type with no calls gives null rather than an empty array.
        assertEquals("+48600100200", store.getCallsByType(0)[0].getDisplayname());
        assertEquals("alice", store.getCallsByType(2)[0].getDisplayname());
        assertEquals(null, store.getCallsByType(3));
    }
}
