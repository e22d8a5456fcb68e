/*
 * Walks the bought-numbers screen through a refused purchase, a paid purchase and a removal. Each
 * step clicks a control, confirms the alert with its positive button, then waits for the result
 * dialog's text, because the provider's answer is applied later on the main looper. The account's
 * dids list in the fake provider shows what the server side recorded.
 */
package unique.packagename.features.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.features.FeatureTestSupport;

public class DidNumbersTest extends FeatureTestSupport {

    @Test
    public void buyWithoutFundsIsRefusedThenBuyAndRemoveANumber() {
        final ProviderApi.Account me = signIn("48600100200", null);
        final DidActivity screen = Robolectric.buildActivity(DidActivity.class).setup().get();
        // no numbers yet: the buy panel opens with the offers and the first country's areas
        waitForRequest("/did.ashx", 0);
        // The enabled order button and a selected area both depend on answers from the provider,
        // so the wait covers both.
        waitFor("areas", new Condition() {
            public boolean holds() {
                return screen.findViewById(R.id.order).isEnabled()
                        && ((android.widget.Spinner) screen.findViewById(R.id.area_spinner)).getSelectedItem() != null;
            }
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_section).getVisibility());

        order(screen);
        // The confirmation quotes the price; with no funds added, the purchase is then refused.
        assertTrue(dialogMessage(), dialogMessage().contains("$2.5"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(screen.getString(R.string.did_insufficient_funds));
        assertTrue(me.dids.isEmpty());

        // Ten added units cover the quoted $2.5, so the same order now goes through.
        api.addFunds(me.login, 10);
        order(screen);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(screen.getString(R.string.did_buy_succes));
        assertEquals(1, me.dids.size());
        final String number = me.dids.get(0).number;
        // The success message ends with the number the provider assigned.
        assertTrue(dialogMessage().endsWith(number));
        waitFor("number listed", new Condition() {
            public boolean holds() {
                return screen.findViewById(R.id.numbers_section).getVisibility() == View.VISIBLE;
            }
        });

        // edit mode: the row's button asks to remove the number
        screen.findViewById(R.id.number_edit).performClick();
        idle();
        // numbersList is read straight from the activity; its first row holds the only number.
        screen.numbersList.getChildAt(0).findViewById(R.id.row_edit).performClick();
        idle();
        assertTrue(dialogMessage(), dialogMessage().contains(number));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(screen.getString(R.string.did_number_removed));
        // The cancel call is the last request whose dm is cancelDid; its pm parameter carries the
        // number and the cn flag as JSON.
        assertEquals("{\"pn\":\"" + number + "\",\"cn\":true}", lastRequest("/did.ashx", "dm", "cancelDid").param("pm"));
        assertTrue(me.dids.isEmpty());
    }

    /**
     * Clicks order and idles, so the confirmation dialog is showing when clickDialogButton looks
     * for it.
     */
    private static void order(DidActivity screen) {
        screen.findViewById(R.id.order).performClick();
        idle();
    }
}
