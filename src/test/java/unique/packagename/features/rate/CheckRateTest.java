/*
 * Types a number into the rate-check screen, asks for its rate, and checks the destination and
 * rate shown, with the host and parameter of the rates.ashx request. The loop polls up to 100
 * times with 50 ms sleeps, about five seconds, idling the main looper so the answer from the
 * background request reaches the views. It needs no signed-in account and extends AppTestSupport
 * directly.
 */
package unique.packagename.features.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.AppTestSupport;
import unique.packagename.R;
import unique.packagename.dialer.CheckrateActivity;

/** Job 24: the rate of a typed number comes from the reseller's rates.ashx, longest prefix first. */
public class CheckRateTest extends AppTestSupport {

    @Test
    public void typedNumberShowsItsDestinationAndRate() throws Exception {
        CheckrateActivity screen = Robolectric.buildActivity(CheckrateActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.checkrate_prefix)).setText("int48512345678");
        screen.findViewById(R.id.checkrate_btn_checkrate).performClick();

        TextView rate = (TextView) screen.findViewById(R.id.checkrate_info_rate_value);
        // Stops as soon as the rate field has any text.
        for (int i = 0; i < 100 && rate.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("0.04", rate.getText().toString());
        assertEquals("Poland Mobile", ((TextView) screen.findViewById(R.id.checkrate_info_destination_value)).getText().toString());
        // The request has to go to a host starting with reseller.example.
        assertTrue(api.lastRequest("rates.ashx").host.startsWith("reseller.example"));
        // The typed number is sent unchanged in the n parameter.
        assertEquals("int48512345678", api.lastRequest("rates.ashx").param("n"));
    }
}
