/*
 * Drives the add-user screen through two searches, one by user id and one by e-mail address, on
 * the same activity. For each search it checks the parameter sent to /search.ashx and what the
 * screen shows afterwards. The search helper types the query, taps search and waits for a new
 * /search.ashx request. The text helper reads a view's text for the assertions. The e-mail search
 * runs on the screen the id search left behind, so the steps must stay in this order.
 */
package unique.packagename.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.features.FeatureTestSupport;

public class UserSearchTest extends FeatureTestSupport {

    @Test
    public void findAUserByIdAndInviteAnUnknownEmail() {
        signIn("48600100800", null);
        // Carol exists only under the lowercase login carol9. The mixed-case query "Carol9" must
        // therefore reach the server lowercased in the un parameter.
        ProviderApi.Account carol = api.addAccount(null, "carol9", "pw123456");
        carol.firstName = "Carol";
        carol.lastName = "Nine";
        final UserAddActivity screen = Robolectric.buildActivity(UserAddActivity.class).setup().get();

        search(screen, "Carol9");
        assertEquals("carol9", api.lastRequest("/search.ashx").param("un"));
        waitFor("found user", new Condition() {
            public boolean holds() {
                return screen.getString(R.string.add_found_free).equals(text(screen, R.id.search_msg));
            }
        });
        assertEquals("Carol", text(screen, R.id.first_name_val));
        assertEquals("Nine", text(screen, R.id.last_name_val));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_user_free_actions).getVisibility());

        // an e-mail nobody uses: the screen offers an invitation by mail
        search(screen, "dan@example.com");
        assertEquals("dan@example.com", api.lastRequest("/search.ashx").param("em"));
        // The expected message is the invite template filled in with the app name, so the wait
        // compares the whole formatted string rather than a fixed text.
        final String inviteByMail = String.format(screen.getString(R.string.add_not_found_invite_email),
                screen.getString(R.string.app_name));
        waitFor("not found", new Condition() {
            public boolean holds() {
                return inviteByMail.equals(text(screen, R.id.search_msg));
            }
        });
        screen.findViewById(R.id.invite_btn).performClick();
        Intent mail = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:dan@example.com?"));
    }

    private static void search(UserAddActivity screen, String query) {
        // The request count is taken before the click so the wait can tell the new request from
        // older ones. After the id search, before is 1, so the e-mail search waits for a second
        // request.
        int before = requestsTo("/search.ashx");
        ((EditText) screen.findViewById(R.id.search_text)).setText(query);
        screen.findViewById(R.id.search_btn).performClick();
        waitForRequest("/search.ashx", before);
    }

    private static String text(UserAddActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
