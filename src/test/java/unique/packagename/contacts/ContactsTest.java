/*
 * Fills a fresh phone book with Anna and Bob, then drives the contacts list and contact details
 * screens. The first test signs in an account whose sync uploads the phone book and marks Anna's
 * number as an app user. It then pushes a presence notification through RemotePeer and waits for
 * her icon to turn from gray to green, before checking the filter, the invite action and the
 * app-users tab. The second test uses the contacts popup as a transfer picker during a call and
 * hands the chosen number back to the call screen as an activity result. It ends with the
 * add-contact flow for an unknown number. Helpers find rows by display name in the list adapter
 * and poll with waitFor until a Condition holds.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.api.ProviderApi;
import standin.engine.RemotePeer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.NewCallingActivity;
import unique.packagename.presence.PresenceTest;
import unique.packagename.sip.SipTestSupport;

public class ContactsTest extends SipTestSupport {

    private PhonebookProvider phonebook;
    private long anna;

    @Before
    public void phonebook() {
        phonebook = PhonebookProvider.install();
        // The cache is cleared after the provider is installed, so the app reads this phone book
        // and not results kept from earlier.
        VippieApplication.getContactsProvider().invalidateCache();
        // Only Anna's number matches the friend account's login, so she is the contact marked as
        // an app user and Bob stays unmarked.
        anna = phonebook.add("Anna Nowak", "+48 600 111 222");
        phonebook.add("Bob Smith", "+48 600 333 444");
    }

    /** Signs in and registers; the sync sends the phone book to contacts.ashx, which names Anna's number. */
    private ProviderApi.Account signInWithFriend() throws Exception {
        // The friend's login is Anna's number without "+" and spaces, which is how the sync ties
        // the account to her contact.
        ProviderApi.Account friend = api.addAccount("48600111222", null, "pw1");
        ProviderApi.Account me = api.addAccount("48500999001", null, "pw2");
        me.password = "secret";
        registerAccount(me.login);
        // The sign-in only counts as done once the sync has marked "48600111222" as an app number.
        assertTrue("app user marked", waitFor(new Condition() {
            public boolean holds() {
                return VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                        .isVippieNumber("48600111222");
            }
        }));
        return friend;
    }

    /** Opens the list and waits until it shows the contact. */
    private ContactsActivity openContacts(Class<? extends ContactsActivity> type, Intent intent, final String name)
            throws Exception {
        final ContactsActivity screen = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(new Condition() {
            public boolean holds() {
                // Rows appear after the screen is built, so it is polled until the named contact
                // is listed; this wait is not asserted, and a missing row shows up later as -1
                // from rowOf.
                return rowOf(screen, name) >= 0;
            }
        });
        return screen;
    }

    /** The list position of the contact row with the name, or -1. */
    private static int rowOf(ContactsActivity screen, String name) {
        ListAdapter rows = screen.contactsList.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Only PhoneContactRow items count and the match is by substring, so the first row
            // whose display name contains the text wins.
            if (row instanceof PhoneContactRow && ((PhoneContactRow) row).getContact().getDisplayName().contains(name)) {
                return i;
            }
        }
        return -1;
    }

    private static void click(ContactsActivity screen, String name) {
        screen.contactsList.getList().performItemClick(null, rowOf(screen, name), 0);
    }

    /** The status icon of the contact's row as the open list shows it. */
    private static ImageView statusIcon(ContactsActivity screen, String name) {
        ListView list = screen.contactsList.getList();
        // getChildAt takes a position among the views on screen, so the adapter position is
        // shifted by the first visible position.
        View row = list.getChildAt(rowOf(screen, name) - list.getFirstVisiblePosition());
        return (ImageView) row.findViewById(R.id.avatar_status_icon);
    }

    /** Holds once the open list shows the contact's row with the status icon. */
    private static Condition shows(final ContactsActivity screen, final String name, final int icon) {
        return new Condition() {
            public boolean holds() {
                ImageView view = statusIcon(screen, name);
                // Comparing the resource the drawable was created from is how the check tells the
                // gray icon from the green one.
                return view.getVisibility() == View.VISIBLE
                        && Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() == icon;
            }
        };
    }

    private static boolean uploaded(String text) {
        for (ProviderApi.Request r : api.requests()) {
            // A request counts when it is a full sync ("sm" is "full") and its "cl" parameter
            // contains the text, e.g. "\"number\":48600333444" for Bob.
            if (r.path.endsWith("contacts.ashx") && "full".equals(r.param("sm")) && r.param("cl").contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void contactsTabListsThePhoneBookMarksAppUsersShowsPresenceAndFilters() throws Exception {
        ContactsActivity tab = openContacts(ContactsActivity.class, new Intent(), "Bob");
        String shown = screenText(tab);
        assertTrue(shown, shown.contains("Anna Nowak") && shown.contains("Bob Smith"));
        // Before sign-in no contact is an app user, so Anna's row has no status icon.
        assertEquals(View.GONE, statusIcon(tab, "Anna").getVisibility());

        ProviderApi.Account friend = signInWithFriend();
        // Bob's number in the upload shows the whole phone book is sent, not only app users.
        assertTrue("phone book uploaded", uploaded("\"number\":48600333444"));
        assertTrue("app user marked on the open tab", waitFor(shows(tab, "Anna", R.drawable.ic_status_gray)));
        assertEquals(View.GONE, statusIcon(tab, "Bob").getVisibility());
        // The notification reports the friend's login as "open" with a note, and Anna's icon must
        // turn green in response.
        RemotePeer.rlmiNotify("multipart/related", PresenceTest.notify(friend.login, "open", "At the office"));
        assertTrue("presence on the open tab", waitFor(shows(tab, "Anna", R.drawable.ic_status_green)));

        ((EditText) tab.findViewById(R.id.contacts_filter)).setText("bob");
        // idle applies the filter text before the rows are read.
        idle();
        assertTrue(rowOf(tab, "Bob") >= 0);
        // The lower-case filter "bob" keeps "Bob Smith" and drops Anna.
        assertEquals(-1, rowOf(tab, "Anna"));
        ((EditText) tab.findViewById(R.id.contacts_filter)).setText("zzz");
        idle();
        // With no match for "zzz", the invite button starts the show-or-create action with the
        // typed text as a tel: URI.
        tab.findViewById(R.id.contacts_invite).performClick();
        Intent create = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", create.getAction());
        assertEquals("tel:zzz", create.getDataString());

        Intent appUsers = new Intent();
        // Tab 1 lists app users only, so Bob has no row there.
        ContactsActivity.putTabExtra(appUsers, 1);
        ContactsActivity only = openContacts(ContactsActivity.class, appUsers, "Anna");
        assertEquals(-1, rowOf(only, "Bob"));
        click(only, "Anna");
        Intent details = Shadows.shadowOf(only).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the raw contact id that phonebook.add returned.
        assertEquals(anna, details.getLongExtra("EXTRA_CONTACT_ID", -1));
    }

    @Test
    public void contactDetailsPickANumberForTransferAndAddAnUnknownNumber() throws Exception {
        Intent show = new Intent().putExtra("EXTRA_CONTACT_ID", anna);
        ContactInfoActivity details = Robolectric.buildActivity(ContactInfoActivity.class, show).setup().get();
        String shown = screenText(details);
        assertTrue(shown, shown.contains("Anna Nowak") && shown.contains("+48 600 111 222"));

        // in a call, more -> transfer opens the picker; the number picked comes back to the call screen
        registerAccount("1000");
        NewCallingActivity call = dial("5551234", 1);
        // The call must be confirmed before the transfer menu item is pressed.
        assertTrue(waitFor(confirmed()));
        pressMenuItem(call, R.id.active_call_transfer_call);
        Intent pick = nextActivity();
        ContactsActivity popup = openContacts(ContactsActivityPopup.class, pick, "Bob");
        click(popup, "Bob");
        // The popup finishes and forwards to details with FLAG_ACTIVITY_FORWARD_RESULT, so the
        // number picked there returns to the call screen.
        Intent forward = Shadows.shadowOf(popup).getNextStartedActivity();
        assertTrue(popup.isFinishing());
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        ContactInfoActivity transfer = Robolectric.buildActivity(ContactInfoActivity.class, forward).setup().get();
        transfer.findViewById(R.id.contact_int_call).performClick();
        assertTrue(transfer.isFinishing());
        String uri = Shadows.shadowOf(transfer).getResultIntent().getParcelableExtra("uri").toString();
        // Bob's "+48 600 333 444" comes back as the international form "int48600333444".
        assertTrue(uri, uri.contains("int48600333444"));
        // The details screen's result code and intent are handed to the call screen by hand, as
        // the reply to the picker intent.
        Shadows.shadowOf(call).receiveResult(pick, Shadows.shadowOf(transfer).getResultCode(),
                Shadows.shadowOf(transfer).getResultIntent());
        assertTrue("transferred", waitFor(noActiveCall()));
        // The transfer ends the local call and sends a REFER to the picked number.
        assertTrue(RemotePeer.sent(), RemotePeer.sent().matches("(?s).*REFER sip:int48600333444@.*"));

        Intent unknown = new Intent().putExtra("EXTRA_NOT_A_CONTACT_NUMBER", "48700800900");
        ContactInfoActivity stranger = Robolectric.buildActivity(ContactInfoActivity.class, unknown).setup().get();
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.contact_add).getVisibility());
        stranger.findViewById(R.id.contact_add).performClick();
        // The first dialog item leads to the system insert screen prefilled with the unknown
        // number.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent insert = Shadows.shadowOf(stranger).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("48700800900", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
