/*
 * Covers the balance and recharge screens: the dialpad's balance button, and the recharge screen's
 * balance, bonus list and per-country rates. It also covers the web pages for topping up and
 * getting bonuses. Web pages are driven through the shadow WebView's stored clients, calling
 * shouldOverrideUrlLoading and the chrome client's window callbacks directly, with no page loaded.
 * closeOnExit ties the pages to the balance: after a page finishes, a new balance request has to
 * arrive, counted before and after.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.api.ProviderApi;
import unique.packagename.R;
import unique.packagename.dialer.DialerActivity;
import unique.packagename.features.FeatureTestSupport;
import unique.packagename.features.balance.bonus.BonusGetActivity;

public class RechargeTest extends FeatureTestSupport {

    @Test
    public void dialerShowsTheBalanceAndOpensTheRechargeScreenWithRates() {
        ProviderApi.Account me = signIn("48600100400", null);
        // 12.5 is expected formatted with two decimals, as "12.50 USD".
        api.addFunds(me.login, 12.5);
        // The bonus of 30 is expected to show as "30.0 min left" under its name.
        api.addBonus(me.login, "Free minutes", 30);
        final DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        final TextView balanceButton = (TextView) dialer.findViewById(R.id.dialpad_btn_balance);
        waitFor("balance on the dialpad", new Condition() {
            public boolean holds() {
                return balanceButton.getText().toString().contains("12.50 USD");
            }
        });
        // The balance request names the account's login in the l parameter.
        assertEquals(me.login, api.lastRequest("/balance.ashx").param("l"));

        balanceButton.performClick();
        Intent next = Shadows.shadowOf(dialer).getNextStartedActivity();
        // The button has to start the recharge screen.
        assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
        final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, next).setup().get();
        assertEquals("12.50 USD", text(recharge, R.id.recharge_balance));
        assertTrue(screenText(recharge), screenText(recharge).contains("Free minutes\n30.0 min left"));
        // With a bonus present the empty-bonus text is hidden; the second test checks the opposite
        // case.
        assertEquals(View.GONE, recharge.findViewById(R.id.bonus_empty_text).getVisibility());

        // rates by country: the list of countries comes first, picking one loads its rates
        final Spinner countries = (Spinner) recharge.findViewById(R.id.rates_country_spiner);
        waitFor("countries", new Condition() {
            public boolean holds() {
                // Three countries in the adapter mark the list as loaded.
                return countries.getAdapter() != null && countries.getAdapter().getCount() == 3;
            }
        });
        // Finds the position of GB by its code; GB has to be in the list.
        int gb = 0;
        while (!"GB".equals(recharge.countryAdapter.getCode(gb))) {
            gb++;
        }
        // A spinner reports no selection when set to the position it already has, hence the detour
        // through position 1.
        if (gb == 0) {
            // another country first, so that picking GB is a change; its answer comes in before
            countries.setSelection(1);
            waitFor("first rates", new Condition() {
                public boolean holds() {
                    return recharge.findViewById(R.id.rates_call_rates).getVisibility() == View.VISIBLE;
                }
            });
        }
        // Counting first lets waitForRequest tell the GB request from the earlier one.
        int asked = requestsTo("/rates.ashx");
        countries.setSelection(gb);
        // The rates request carries the country code in cc.
        assertEquals("GB", waitForRequest("/rates.ashx", asked).param("cc"));
        // Both conditions are needed: the rates section may already be visible from the detour
        // country before the GB rates arrive.
        waitFor("rates", new Condition() {
            public boolean holds() {
                return recharge.findViewById(R.id.rates_call_rates).getVisibility() == View.VISIBLE
                        && screenText(recharge).contains("$0.06");
            }
        });
        assertTrue(screenText(recharge), screenText(recharge).contains("United Kingdom"));
    }

    @Test
    public void topUpAndBonusPagesCloseOnExitAndRefreshTheBalance() {
        ProviderApi.Account me = signIn("48600100500", null);
        // A new account with no bonus, so the empty-bonus text shows.
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.bonus_empty_text).getVisibility());

        recharge.findViewById(R.id.row_web_payments).performClick();
        Intent next = Shadows.shadowOf(recharge).getNextStartedActivity();
        assertEquals(TopUpPopUp.class.getName(), next.getComponent().getClassName());
        // The top-up page has to close on its exit link and lead to a balance refresh.
        closeOnExit(Robolectric.buildActivity(TopUpPopUp.class, next).setup());

        recharge.findViewById(R.id.row_get_more).performClick();
        next = Shadows.shadowOf(recharge).getNextStartedActivity();
        assertEquals(BonusGetActivity.class.getName(), next.getComponent().getClassName());
        // The bonus page follows the same exit rule.
        closeOnExit(Robolectric.buildActivity(BonusGetActivity.class, next).setup());
        // nothing was paid: the balance stays at zero
        assertEquals(0.0, me.balance, 0.001);
    }

    @Test
    public void popupWindowClosedByItsPageLeavesTheTopUpPage() {
        signIn("48600100600", null);
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        recharge.findViewById(R.id.row_web_payments).performClick();
        TopUpPopUp page = Robolectric.buildActivity(TopUpPopUp.class,
                Shadows.shadowOf(recharge).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view_screen);
        WebChromeClient chrome = Shadows.shadowOf(web).getWebChromeClient();
        // The message carries a WebViewTransport; onCreateWindow puts the popup WebView into it,
        // as WebView expects when a page opens a window.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        chrome.onCreateWindow(web, false, true, open);
        WebView popup = ((WebView.WebViewTransport) open.obj).getWebView();
        // The popup is added as a child of the page's WebView.
        assertEquals(1, web.getChildCount());
        chrome.onCloseWindow(popup);
        // Closing it from its own page removes it again.
        assertEquals(0, web.getChildCount());
    }

    /** The page's "#exit" link closes the screen, which then asks for the balance again. */
    private static void closeOnExit(ActivityController<? extends Activity> page) {
        WebView web = (WebView) page.get().findViewById(R.id.web_view_screen);
        // Balance requests are counted before the exit, so waitForRequest waits for a new one.
        int checks = requestsTo("/balance.ashx");
        // Calls the client as a link click would, with a URL whose fragment is exit.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://page.example/done#exit");
        assertTrue(page.get().isFinishing());
        // Driving the rest of the lifecycle lets the closing screen run its teardown before the
        // balance request is awaited.
        page.pause().stop().destroy();
        waitForRequest("/balance.ashx", checks);
    }

    /**
     * Reads a TextView's text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
