/*
 * Sends a picture share and an smsto intent to DialerTabsActivity and follows the screens they
 * start. The share opens ContactsActivityPopup carrying the picture. After Anna's number is marked
 * as an app user, clicking her opens her details, and the share button there starts
 * MessagesActivity for her login with the picture and closes the details. The smsto intent opens
 * MessagesActivity with its data unchanged. started reads the application-wide queue of started
 * activities, since screens inside the tab host start their activities through it.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unique.packagename.AppTestSupport;
import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.messages.MessagesActivity;

public class ShareTest extends AppTestSupport {

    private static int rowOf(ContactsActivity screen, String name) {
        for (int i = 0; i < screen.contactsList.getListAdapter().getCount(); i++) {
            Object row = screen.contactsList.getListAdapter().getItem(i);
            if (row instanceof PhoneContactRow && ((PhoneContactRow) row).getContact().getDisplayName().contains(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The next start of that screen, from whichever screen (the tab host has no shadow of its own). */
    private static Intent started(Class<?> screen) {
        Intent next;
        do {
            // Takes started intents off the application's queue in order and discards those for
            // other screens; it returns null once the queue is empty without the wanted one.
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    @Test
    public void sharedPictureGoesToAChosenAppUsersConversationAndSmsIntentsOpenMessages() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        VippieApplication.getContactsProvider().invalidateCache();
        phonebook.add("Anna Nowak", "+48 600 111 555");

        Uri picture = Uri.parse("file:///sdcard/DCIM/holiday.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
        Robolectric.buildActivity(DialerTabsActivity.class, send).setup().get();
        Intent pick = started(ContactsActivityPopup.class);
        // what contacts.ashx answers for the number, after the start-up sync has reset the marks
        VippieApplication.getSipManager().getSipContactsSynchronizationManager()
                .addContact("{\"phones\":[{\"id\":1,\"n\":48600111555,\"l\":4100781,\"os\":\"and\"}]}");
        // The picker keeps the shared picture so it can be passed on once a contact is chosen.
        assertEquals(picture, pick.getParcelableExtra(Intent.EXTRA_STREAM));

        final ContactsActivityPopup popup = Robolectric.buildActivity(ContactsActivityPopup.class, pick).setup().get();
        // Waits for Anna's row by running the looper and sleeping 50 ms between checks, at most 60
        // rounds or about 3 s.
        for (int i = 0; i < 60 && rowOf(popup, "Anna") < 0; i++) {
            idle();
            Thread.sleep(50);
        }
        popup.contactsList.getList().performItemClick(null, rowOf(popup, "Anna"), 0);
        Intent details = started(ContactInfoActivity.class);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, details).setup().get();
        info.findViewById(R.id.vippie_share_image).performClick();
        Intent chat = started(MessagesActivity.class);
        // The chat login is the "l" value from the sync reply, 4100781, not Anna's phone number.
        assertEquals("4100781", chat.getStringExtra("EXTRA_LOGIN"));
        assertEquals(Intent.ACTION_SEND, chat.getAction());
        assertEquals(picture, chat.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(info.isFinishing());

        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:48600111555"));
        Robolectric.buildActivity(DialerTabsActivity.class, sms).setup().get();
        Intent opened = started(MessagesActivity.class);
        // The smsto URI reaches MessagesActivity as its data string unchanged.
        assertEquals("smsto:48600111555", opened.getDataString());
    }
}
