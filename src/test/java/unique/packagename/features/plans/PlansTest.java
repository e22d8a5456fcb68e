/*
 * Opens the plan list, follows its single row to the plan details and buys the plan, first with no
 * funds, then with funds. openFirstPlan builds both screens anew on each call and saves the first
 * row's description in a static field. The second call therefore shows how the list describes the
 * plan after purchase. The fake provider's plans set and balance show what the purchase changed,
 * and a later balance request shows the screen refreshed the balance.
 */
package unique.packagename.features.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.features.FeatureTestSupport;

public class PlansTest extends FeatureTestSupport {

    /** The description line of the first row, as openFirstPlan last saw it in the list. */
    private static String firstRowDescription;

    @Test
    public void listAPlanAndBuyItOnceThereAreFunds() {
        ProviderApi.Account me = signIn("48600100300", null);
        PlanInfoActivity info = openFirstPlan();
        // The first detail row shows the price as "5$".
        assertEquals("5$", ((TextView) info.findViewById(R.id.plan_info_row_value)).getText().toString());
        assertTrue(screenText(info), screenText(info).contains("United Kingdom"));

        // buy clicks the buy row and confirms; with a zero balance the provider refuses.
        buy(info);
        waitForDialog(info.getString(R.string.plan_info_not_enough_money));
        assertTrue(me.plans.isEmpty());
        // Answers the refusal dialog, so no alert is left from it when the next attempt starts.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Seven units against a price of 5 leaves 2.0, the balance checked below.
        api.addFunds(me.login, 7);
        // Balance requests are counted now, so waitForRequest can see one more arrive after the
        // sale.
        int balanceChecks = requestsTo("/balance.ashx");
        buy(info);
        waitForDialog("Transaction has been accomplished");
        // The plan with ID 1 is now recorded on the account.
        assertTrue(me.plans.contains(1));
        assertEquals(2.0, me.balance, 0.001);
        assertEquals(info.getString(R.string.plan_info_plan_active),
                ((TextView) info.findViewById(R.id.plan_info_buynow_text)).getText().toString());
        waitForRequest("/balance.ashx", balanceChecks);

        // the list now marks the plan active: its buy row takes no clicks
        PlanInfoActivity again = openFirstPlan();
        // The active plan's buy row takes no clicks, so it cannot be bought a second time.
        assertFalse(again.findViewById(R.id.plan_info_row_buy_click_receiver).isClickable());
        assertTrue(screenText(again).contains(again.getString(R.string.plan_info_plan_active)));
        assertEquals(again.getString(R.string.plan_info_plan_active), firstRowDescription);
    }

    private static PlanInfoActivity openFirstPlan() {
        final PlansActivity plans = Robolectric.buildActivity(PlansActivity.class).setup().get();
        waitFor("plans", new Condition() {
            public boolean holds() {
                // The adapter is null until the plans arrive; exactly one entry marks the list as
                // loaded.
                return plans.getListAdapter() != null && plans.getListAdapter().getCount() == 1;
            }
        });
        ListView list = plans.getListView();
        // The row is built from the adapter, so its description can be read and the same view
        // passed to performItemClick.
        View row = plans.getListAdapter().getView(0, null, list);
        firstRowDescription = ((TextView) row.findViewById(R.id.plans_row_description)).getText().toString();
        list.performItemClick(row, 0, 0);
        // The item click starts the details screen; its intent is replayed into a new activity.
        Intent next = Shadows.shadowOf(plans).getNextStartedActivity();
        final PlanInfoActivity info = Robolectric.buildActivity(PlanInfoActivity.class, next).setup().get();
        waitFor("plan details", new Condition() {
            public boolean holds() {
                // Three detail rows mark the details as loaded.
                return info.getListAdapter() != null && info.getListAdapter().getCount() == 3;
            }
        });
        return info;
    }

    private static void buy(PlanInfoActivity info) {
        info.findViewById(R.id.plan_info_row_buy_click_receiver).performClick();
        idle();
        // The positive button confirms the purchase in the dialog that the buy row opened.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
