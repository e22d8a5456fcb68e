/*
 * Checks that the balancing service's answer writes a SIP server and a TURN server into the
 * settings, and that a later init(true) uses the cached list. The fake provider gets two SIP
 * servers under login prefixes of different length, so the one picked shows which match counts.
 * api.reset in finally clears the added servers and TURN host for the tests that follow.
 */
package unique.packagename.features;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.api.ProviderApi;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManager;

public class ServerBalancingTest extends FeatureTestSupport {

    /**
     * The server list picks the SIP server by the login's prefix and names a TURN server; a push
     * start reuses the cached list without asking again.
     */
    @Test
    public void serverListSetsTheSipAndTurnServers() {
        ProviderApi.Account me = signIn("48600101300", null);
        // Two- and three-character prefixes of the same login; the wait below expects the
        // three-character one to win.
        api.addSipServer(me.login.substring(0, 2), "sip-b.example");
        api.addSipServer(me.login.substring(0, 3), "sip-c.example");
        api.setTurnServer("turn.example");
        try {
            final SettingsManager settings = VippieApplication.getSettings().getSettingsManager();
            VippieApplication.getSipManager().getSipServersManager().init(false);
            waitFor("servers applied", new Condition() {
                public boolean holds() {
                    return "sip-c.example".equals(settings.get("settings_key_sip_server").getValue());
                }
            });
            // The TURN host comes back with port 3480 appended, and TURN is switched on.
            assertEquals("turn.example:3480", settings.get("settings_key_turn_server").getValue());
            assertEquals(Boolean.TRUE, settings.get("settings_key_enabled_turn").getBooleanValue());

            // Counting balancing requests before and after init(true) shows that the push start
            // sent none.
            int asked = requestsTo("/balancing.ashx");
            VippieApplication.getSipManager().getSipServersManager().init(true);
            assertEquals(asked, requestsTo("/balancing.ashx"));
            assertEquals("sip-c.example", VippieApplication.getSettings().getSipServer());
        } finally {
            api.reset();
        }
    }
}
