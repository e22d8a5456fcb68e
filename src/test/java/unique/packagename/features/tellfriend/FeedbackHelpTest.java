/*
 * Covers two screens that send the user's words out of the app. The help form posts feedback to
 * /feedback.ashx, but first opens a dialog asking for an e-mail address. The tell-a-friend screen
 * starts a share chooser and closes. Each test builds its activity with Robolectric and reads the
 * outcome from started intents, toasts and the recorded API request.
 */
package unique.packagename.features.tellfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.FeatureTestSupport;

public class FeedbackHelpTest extends FeatureTestSupport {

    @Test
    public void helpFormAsksForAnEmailThenSendsTheMessage() {
        final ProviderApi.Account me = signIn("48600101100", null);
        final HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((EditText) help.findViewById(R.id.feedback_text)).setText("Calls drop after a minute");
        help.findViewById(R.id.feedback_send).performClick();
        // no e-mail known yet: the form asks for one first
        EditText email = (EditText) ((ViewGroup) shownAlert().findViewById(android.R.id.custom)).getChildAt(0);
        email.setText("me1100@example.com");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("feedback sent", new Condition() {
            public boolean holds() {
                return help.getString(R.string.feedback_sent_ok).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Calls drop after a minute", api.lastRequest("/feedback.ashx").param("msg"));
        // The address typed into the dialog must also be saved on the signed-in account, not only
        // used for this one message.
        assertEquals("me1100@example.com", me.email);
        assertTrue(help.isFinishing());
    }

    @Test
    public void tellAFriendSharesTheInvitation() {
        TellFriendActivity tell = Robolectric.buildActivity(TellFriendActivity.class).setup().get();
        // The chooser is started during setup without any click, so the started intent is
        // available as soon as the activity exists.
        Intent chooser = Shadows.shadowOf(tell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(tell.getString(R.string.contact_invite_to_vippie, tell.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(tell.isFinishing());
    }
}
