/*
 * Shows the account screen with the balance, bonus list, top-up and bonus entries, links to plans
 * and numbers, and per-country call and SMS rates. Balance and bonus changes arrive through a
 * BalanceProvider listener, added in initViews and removed in onDestroy; each callback posts to
 * the main handler before touching views. Rates load in two steps through RatesLoader: ISO codes
 * fill the country spinner, then each user selection requests that country's rates, which fill two
 * lists and scroll into view. onCreate picks the payment path from fixed flags, and dialogs 1 to 3
 * are message dialogs whose OK finishes the activity.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeatureRegistry;
import unique.packagename.features.balance.BalanceInfo;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlansActivity;
import unique.packagename.features.rates.RateList;
import unique.packagename.features.rates.RatesAdapter;
import unique.packagename.features.rates.RatesCallback;
import unique.packagename.features.rates.RatesLoader;
import unique.packagename.payment.PaymentProvider;
import unique.packagename.widget.LinearListView;

public class RechargeActivity extends BaseActivity {
	private static final DecimalFormat decimalFormat = new DecimalFormat("0"); //$NON-NLS-1$
	private static final DecimalFormat decimalFormat2 = new DecimalFormat("0.00"); //$NON-NLS-1$

    private LinearListView rechargeList;
    private LinearLayout webPaymentsRow;
    private LinearLayout getMoreRow;
	private LinearLayout bonusSection;
	private LinearLayout bonusItemsSection;
	private TextView bonusEmptyText;
    /**
     * Attached to paymentHandler whenever one exists, both on creation and again in onStart.
     */
    private RechargePaymentListener paymentListener = new RechargePaymentListener();
    private TextView balanceText;
	// balance manager
	private BalanceProvider balanceManager;
	Spinner countrySpinner;
	RateSpinnerAdapter countryAdapter;
	private LinearListView callRatesList;
	private LinearListView smsRatesList;
	private TextView callRatesText;
	private TextView smsRatesText;

    private LinearLayout plansRow;
    private LinearLayout numbersRow;
    private TextView offersText;
	ProgressBar countryProgress;
	private RatesAdapter callRatesAdapter;
	private RatesAdapter smsRatesAdapter;
	private ScrollView scrollView;
	private int selectedPosition = 0;
	private String selectedCountry="";
	/**
	 * True until the first spinner selection, so the selection fired by setting the adapter
	 * records the code but does not request rates.
	 */
	private boolean skipSelection=true;

	private unique.packagename.payment.PaymentProvider paymentHandler;
	private String paymentName;

	private RatesLoader ratesLoader;

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity, and
     * the runnables posted below run there.
     */
    Handler handler = new Handler();
    // balance listener
	private BalanceProvider.BalanceListener balanceListener = new BalanceProvider.BalanceListener() {
		@Override
		public void onBalanceChanged(final BalanceInfo balanceInfo) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showBalance(balanceInfo.balanceText);
				}
			});
		}

		@Override
		public void onBonusesChanged(final CopyOnWriteArrayList<BonusItem> bonuses) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showBonuses(bonuses);
				}
			});
		}
	};

	private void showBonuses(CopyOnWriteArrayList<BonusItem> bonuses) {
		// Existing rows are cleared first, so repeated calls from onResume and the listener
		// replace the list instead of adding to it.
		bonusItemsSection.removeAllViews();
		LayoutInflater layoutInflater = getLayoutInflater();
		for (BonusItem bonus : bonuses) {
			View divListItem = layoutInflater.inflate(R.layout.bonus_list_row, null);
			TextView desc = (TextView) divListItem.findViewById(R.id.bonus_min_desc);
			TextView min = (TextView) divListItem.findViewById(R.id.bonus_min_left);
			desc.setText(bonus.type);
			// For example, a minimum of 30 is passed as "30" into the account_left format string.
			min.setText(String.format(getString(R.string.account_left), String.valueOf(bonus.minimum)));
			bonusItemsSection.addView(divListItem);
		}
		// The empty-state text shows only when no rows were added.
		if (bonuses.size() > 0) {
			bonusEmptyText.setVisibility(View.GONE);
		} else {
			bonusEmptyText.setVisibility(View.VISIBLE);
		}
	}

	private void showBalance(String balance) {
		balanceText.setText(balance);
	}

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge_list);
        initViews();
		initRatesViews();
		updateRatesVisibility();
        // With the fixed values below (billing false, web payments true), the web-payments branch
        // is always taken.
        if (usesGooglePlayBilling()) {
            startGooglePlayPurchase();
        } else if (isWebPaymentEnabled()) {
            setupWebPaymentsRow();
        } else if (isPaymentUnavailable()){
            hideWebPaymentsRow();
        }
        setupGetMoreRow();
		// Rates load after initRatesViews because the callbacks use the spinner, its adapter and
		// the rate adapters created there.
		loadRates();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Bonuses are re-read each time the screen returns; the balance text changes only from
		// initViews or the listener.
		refreshBalance();
	}

	private void setupWebPaymentsRow() {
        webPaymentsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				openTopUpPopUp();
            }
        });
    }

    private void hideWebPaymentsRow() {
        webPaymentsRow.setVisibility(View.GONE);
    }

    private boolean isPaymentUnavailable() {
        return false;
    }

	private void openTopUpPopUp() {
		startActivity(new Intent(this, TopUpPopUp.class));
	}

	private boolean isWebPaymentEnabled() {
        return true;
    }

    private boolean usesGooglePlayBilling() {
        return false;
    }

    private void startGooglePlayPurchase() {
		// If there is no SIP registration, dialog 3 is shown and no provider is created. Otherwise
		// the purchase starts, and dialog 1 follows if the provider reports itself unsupported.
		if (!VippieApplication.getSipManager().isRegistered())
		{
			showDialog(3);
		} else {
			paymentHandler = FeatureRegistry.getInstance().getPaymentProvider(this);
			paymentHandler.setListener(paymentListener);
			paymentHandler.purchase(PaymentProvider.ProductType.RECHARGE);
			if (!paymentHandler.isSupported()) {
				showDialog(1);
			}
		}
    }

    private void setupGetMoreRow() {
        getMoreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openBonusGet(RechargeActivity.this.getContext());
            }
        });
    }

    /**
     * Static, so other screens can open the bonus screen from any Context.
     */
    public static void openBonusGet(Context context) {
        context.startActivity(new Intent(context, BonusGetActivity.class));
    }

	private void loadRates() {

		RatesCallback callback = new RatesCallback() {
			@Override
			public void onIsoCodesLoaded(final Set<String> isoCodes) {
				handler.post(new Runnable() {
					@Override
					public void run() {
				// The spinner becomes clickable and the progress bar hides only once codes arrive;
				// initRatesViews starts them in the opposite state.
				countryAdapter.loadRates(isoCodes);
				countrySpinner.setAdapter(countryAdapter);
				countrySpinner.setClickable(true);
				countryProgress.setVisibility(View.GONE);

			}
		});
			}

			@Override
			public void onRatesLoaded(final RateList rateList) {
				handler.post(new Runnable() {
					public void run() {
						showRates(rateList);
					}
				});

			}
		};
		// Set here before any request, and requestRates runs only from spinner selections, which
		// can only happen after the adapter is set in the ISO-code callback.
		ratesLoader = new RatesLoader(this);
		ratesLoader.setCallback(callback);
		ratesLoader.loadIsoCodes();
	}

	private void initViews()
    {
        scrollView = (ScrollView) findViewById(R.id.recharge_scrollview);
        rechargeList = (LinearListView) findViewById(R.id.recharge_list);
        webPaymentsRow = (LinearLayout) findViewById(R.id.row_web_payments);
        getMoreRow = (LinearLayout) findViewById(R.id.row_get_more);
		bonusSection = (LinearLayout) findViewById(R.id.bonus_section);
		bonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
		bonusEmptyText = (TextView) findViewById(R.id.bonus_empty_text);
        // The switch value is a constant with no matching case, so paymentName keeps its default
        // null, which is what dialog 1's strings receive.
        switch (3) {
            case 1:
                paymentName = "Google Play";
                break;
        }

		balanceText = (TextView) findViewById(R.id.recharge_balance);
		String bal = null;
		balanceManager = VippieApplication.getInstance().getBalanceProvider();
		if (balanceManager != null) {
			// The listener is added before the current balance is read, so an update right after
			// the read still reaches the screen; if no balance exists yet, the text waits for
			// onBalanceChanged.
			balanceManager.addListener(balanceListener);
			BalanceInfo balance = balanceManager.getBalance();
			bal = balance != null ? balance.balanceText : null;
		}
		if (bal != null) {
			showBalance(bal);
		}
        plansRow = (LinearLayout) findViewById(R.id.row_plans);
        numbersRow = (LinearLayout) findViewById(R.id.row_numbers);
        offersText = (TextView) findViewById(R.id.offers);

        setupNumbersRow();
        setupPlansRow();
        showOffers();
    }

	private void refreshBalance() {
		// The bonus section is made visible again on every resume.
		bonusSection.setVisibility(View.VISIBLE);
		if (balanceManager != null) {
			showBonuses(balanceManager.getBonuses());
		}
	}

	private void showOffers() {
        offersText.setVisibility(View.VISIBLE);
    }

	private void setupPlansRow()	{
        plansRow.setVisibility(View.VISIBLE);
        plansRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getContext(), PlansActivity.class);
                startActivity(i);
            }    
        });
	}

	private void setupNumbersRow()	{
        numbersRow.setVisibility(View.VISIBLE);    
        numbersRow.setOnClickListener(new View.OnClickListener() {    
            @Override
             public void onClick(View arg0) {
                 Intent i = new Intent(getApplicationContext(), DidActivity.class);
                 startActivity(i);
             }    
         });
	}
	private void initRatesViews()
	{
		callRatesText=(TextView)findViewById(R.id.rates_call_rates);
		smsRatesText=(TextView)findViewById(R.id.rates_sms_rates);
		countrySpinner=(Spinner)findViewById(R.id.rates_country_spiner);
		callRatesList=(LinearListView)findViewById(R.id.rates_cr);
		smsRatesList=(LinearListView)findViewById(R.id.rates_sr);
		countryAdapter=new RateSpinnerAdapter(this);

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> arg0,
							View arg1, int position, long arg3)
			{
				LogFacade.error("RechargeActivity: on spiner item"+position);
				selectedPosition=position;
				selectedCountry=countryAdapter.getCode(selectedPosition);
				// the first selection comes from setting the adapter, not from the user
				if(!skipSelection){
				requestRates(selectedCountry);
				}
				else 
				skipSelection=false;
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
				// With nothing selected, the state resets to the first position and an empty code.
				selectedPosition=0;
				selectedCountry="";
			}
		});
		countryProgress= (ProgressBar)findViewById(R.id.rates_country_progress);
		// The spinner stays unclickable, with the progress bar showing, until onIsoCodesLoaded
		// fills it.
		countrySpinner.setClickable(false);
		countryProgress.setVisibility(View.VISIBLE);

		callRatesAdapter=new RatesAdapter(this);
		// The adapters start empty, so the updateRatesVisibility call in onCreate hides both rate
		// headers.
		callRatesList.setAdapter(callRatesAdapter);
		smsRatesAdapter=new RatesAdapter(this);
		smsRatesList.setAdapter(smsRatesAdapter);

	}

	private void requestRates(String isoCode) 
	{
		ratesLoader.loadRates(isoCode);
	}	

	private void showRates(RateList rates) {
		callRatesAdapter.setRates(rates.getCallRates());
		callRatesAdapter.notifyDataSetChanged();
		smsRatesAdapter.setRates(rates.getSmsRates());
		smsRatesAdapter.notifyDataSetChanged();

		updateRatesVisibility();
		// The scroll is posted so it runs in a later message than the one that changed the lists.
		handler.post(new Runnable() {
			public void run() {
				scrollToRates();

			}
		});
	}

	private void scrollToRates() {
		int scrollX=0;

		// Scrolls by the display height minus 100 pixels; for example, a 1920-pixel display
		// scrolls 1820. ScrollView limits the result to its content.
		int height = getWindow().getWindowManager().getDefaultDisplay().getHeight()-100;

		scrollView.scrollBy(0, height);
	}

	private void updateRatesVisibility() {
		// Each header is shown only when its list has at least one rate.
		if (callRatesAdapter.isEmpty()) {
			callRatesText.setVisibility(View.GONE);
		} else {
			callRatesText.setVisibility(View.VISIBLE);
		}
		if (smsRatesAdapter.isEmpty()) {
			smsRatesText.setVisibility(View.GONE);
		} else {
			smsRatesText.setVisibility(View.VISIBLE);
		}
	}



    private class RechargePaymentListener implements unique.packagename.payment.PaymentListener
    {
    }

    @Override
	protected void onStart()
	{
		super.onStart();
        // The listener is reattached on start and cleared on stop, so the provider is detached
        // from this screen while it is stopped.
        if (paymentHandler!=null)
        {
            paymentHandler.setListener(paymentListener);
        }
	}

	@Override
	protected void onStop()
	{
		super.onStop();
        if (paymentHandler!=null)
        {
            paymentHandler.clearListener();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in initViews.
		if (balanceManager != null) {
			balanceManager.removeListener(balanceListener);
			balanceManager = null;
		}
		if (paymentHandler!=null)
		{
			// A provider is released only if startGooglePlayPurchase created one.
			paymentHandler.release();
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids 1 and 3 match the showDialog calls above; any other id produces no dialog.
        switch (id)
        {
            case 1:
            {
                return createMessageDialog(
                        getString(R.string.billing_cannot_connect_title, paymentName),
                        getString(R.string.billing_cannot_connect_message, paymentName));
            }
            case 2:
            {
                return createMessageDialog(
                        getString(R.string.billing_not_supported_title),
                        getString(R.string.billing_not_supported_message));
            }
			case 3:
			{
				return createMessageDialog(
						getString(R.string.billing_not_supported_title),
						getString(R.string.regstate_default_error));
			}
        }
        return null;
    }

    private Dialog createMessageDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null title is left out. The dialog cannot be cancelled, so its OK button, which
        // finishes the activity, is the only way to close it.
        if (title != null)
        {
            builder.setTitle(title);
        }
        builder.setIcon(17301642)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        finish();
                    }
                });

        return builder.create();
    }
}
