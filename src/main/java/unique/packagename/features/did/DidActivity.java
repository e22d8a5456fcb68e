/*
 * Screen for listing the user's DID numbers and buying new ones. A DidOfferProvider does the
 * loading and buying and reports back through a listener whose callbacks are posted to a Handler,
 * so adapters, dialogs and sections are updated on the thread that built the activity. Choosing a
 * country requests its areas and narrows the period spinner, and choosing a period enables the
 * order button, whose dialog calls buyDid. The number list is refetched on every resume and after
 * a purchase, and refreshNumbers then decides whether the numbers section or the buy section is
 * shown.
 */
package unique.packagename.features.did;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.util.CountryLookup;
import unique.packagename.util.ProgressDialogHelper;
import unique.packagename.widget.LinearListView;

public class DidActivity extends BaseActivity {
	private Spinner countrySpinner;
	private Spinner periodSpinner;
	private Spinner areaSpinner;
	DidOfferProvider didManager;
	Context context;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity; the provider callbacks post to it before touching views.
	 */
	Handler handler = new Handler();
	NumberListAdapter numberList;
	private OfferSpinnerAdapter countryAdapter;
	private MonthSpinnerAdapter periodAdapter;
	private AreaAdapter areaAdapter;
	LinearListView numbersList;
	// - UI
	private LinearLayout numbersSection;
	private LinearLayout buySection;
	private LinearLayout buyNewSection;
	private ImageButton orderButton;
	private ImageButton numberEditButton;
	private Button buyShowButton;

	// - modes
	private static final int MODE_SELECT = 1;
	private static final int MODE_ORDER = 2;
	/**
	 * MODE_SELECT disables the order button and MODE_ORDER enables it; only setMode changes this
	 * field, and setMode always updates the button.
	 */
	private int mode;
	
	private boolean busy = false;
	private BalanceProvider balance;
	private ProgressDialogHelper requester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before bindViews, and bindViews must run before resetSections,
		// createManager and setMode, because those read the bound views (setMode enables or
		// disables orderButton).
		setContentView(R.layout.did_activity);
		context = this;
		requester = new ProgressDialogHelper(this);
		bindViews();

		// Hides both the buy section and the numbers section, which leaves only the buy-new
		// section visible until numbers load.
		resetSections();
		createManager();

		setMode(MODE_SELECT);
		bindCountryListeners();
		bindButtons();
		balance = VippieApplication.getInstance().getBalanceProvider();
		super.onCreate(savedInstanceState);
	}

	private void resetSections() {
		setBuySectionVisible(false);
		setNumbersSectionVisible(false);
	}

	private void setMode(int newMode) {
		mode = newMode;
		updateOrderButton();
	}

	private void updateOrderButton() {
		switch (mode) {
		case MODE_SELECT:
			orderButton.setEnabled(false);
			break;
		case MODE_ORDER:
			orderButton.setEnabled(true);
			break;
		}
	}

	private void createManager() {
		// All loading goes through this one provider; apart from the progress callbacks, its
		// callbacks are posted to the handler before any UI work.
		didManager = new DidOfferProvider(context, new DidOfferListener() {

			@Override
			public void onDidsLoaded(final ArrayList<DidNumber> numbers) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A fresh adapter is built for each load instead of updating the old one;
						// its listener opens the remove dialog for the tapped row.
						numberList = new NumberListAdapter(context, numbers, new DidAddListener() {

							@Override
							public void onDidAdded(DidNumber number) {
								showRemoveDialog(number);
							}
						});
						numbersList.setAdapter(numberList);
						// Must follow the setAdapter call above, because refreshNumbers reads
						// numberList.
						refreshNumbers();
					}
				});
			}

			@Override
			public void onDidBought(final DidNumber number) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						showBuySuccessDialog(number);
						// Refetches the numbers so the bought number appears in the list.
						didManager.fetchDids();
					}
				});
			}

			@Override
			public void onInsufficientBalance() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						showInsufficientFunds();
					}
				});
			}

			@Override
			public void onNumberTaken() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, getString(R.string.did_unknown_error), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onOffersLoaded(final TreeMap<String, DidOffer[]> offers) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Country and period adapters are built from the same offer map; the
						// country listener later narrows the period adapter to one country.
						setCountryOffers(offers);
						setPeriodOffers(offers);
					}
				});
			}

			@Override
			public void onAreasLoaded(final ArrayList<AreaOffer> areas) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						setAreaOffers(areas);
					}
				});
			}

			@Override
			public void onLoadStarted() {
				// Unlike the other callbacks, this one is not posted to the handler, so the
				// progress helper is called on whichever thread the provider uses.
				showProgress();
			}

			@Override
			public void onLoadFinished() {
				hideProgress();
			}

			@Override
			public void onError(String err) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Any error reported by the provider shows the number-removed dialog and
						// reloads the list.
						showNumberRemoved();
						didManager.fetchDids();
					}
				});
			}

			@Override
			public void onLoadFailed() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, getString(R.string.did_communication_error), Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		});
	}

	private void setCountryOffers(TreeMap<String, DidOffer[]> offers) {
		countryAdapter = new OfferSpinnerAdapter(context, offers);
		countrySpinner.setAdapter(countryAdapter);
	}

	private void setPeriodOffers(TreeMap<String, DidOffer[]> offers) {
		periodAdapter = new MonthSpinnerAdapter(context, offers);
		periodSpinner.setAdapter(periodAdapter);
	}

	private void setAreaOffers(ArrayList<AreaOffer> areas) {
		areaAdapter = new AreaAdapter(context, areas);
		areaSpinner.setAdapter(areaAdapter);
	}

	private void bindViews() {
		buySection = (LinearLayout) findViewById(R.id.buy_section);
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		periodSpinner = (Spinner) findViewById(R.id.period_spinner);
		areaSpinner = (Spinner) findViewById(R.id.area_spinner);
		orderButton = (ImageButton) findViewById(R.id.order);
		numberEditButton = (ImageButton) findViewById(R.id.number_edit);
		numbersList = (LinearListView) findViewById(R.id.numbers_list);
		numbersSection = (LinearLayout) findViewById(R.id.numbers_section);
		buyNewSection = (LinearLayout) findViewById(R.id.buy_new_section);
		buyShowButton = (Button) findViewById(R.id.buy_show);
	}
	
	final void showProgress() {
		requester.show();
	}

	final void hideProgress() {
		requester.scheduleHide();
	}


	private void stopRequester() {
		requester.hide();
	}

	private void bindCountryListeners() {
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Disables ordering until a period is chosen for the newly selected country.
				setMode(MODE_SELECT);
				String country = (String) countryAdapter.getItem(pos);
				// The spinner holds country keys; the map gives that country's offers, and the
				// first offer is used both to fetch areas and to narrow the period adapter.
				DidOffer[] offers = countryAdapter.getOffers().get(country);
				if (offers != null) {
					requestPlan(offers[0]);
					periodAdapter.selectCountry(offers[0].country);
					// Setting the adapter again and selecting position 0 moves the period spinner
					// to the first period of the new country.
					periodSpinner.setAdapter(periodAdapter);
					periodSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				AreaOffer area = (AreaOffer) areaAdapter.getItem(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				DidOffer period = (DidOffer) periodAdapter.getItem(pos);
				// Selecting any period enables the order button, so after a country change a
				// period must be selected again before ordering.
				setMode(MODE_ORDER);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	private void bindButtons() {
		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderDialog();
			}
		});

		numberEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// numberList is null until the first number load finishes, so the toggle does
				// nothing before then.
				if (numberList != null) {
					numberList.setEditMode(!numberList.isEditMode());
				}
			}
		});

		buyShowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBuySectionVisible(true);
				refreshBuyPanel();
			}
		});
	}

	private void refreshBuyPanel() {
		if (didManager != null) {
			didManager.fetchCountries();
		}
	}

	private void showOrderDialog() {
		// Reads the current spinner selections, so both spinners must have a selection when the
		// order button is pressed.
		final DidOffer period = (DidOffer) periodSpinner.getSelectedItem();
		final AreaOffer area = (AreaOffer) areaSpinner.getSelectedItem();
		CountryLookup lookup = new CountryLookup(context);
		// period.country is passed to CountryLookup to get the name shown in the message.
		String country = lookup.findCountry(period.country);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The format string receives, in order, the app name, the country, the area name, the
		// month count and the price with a dollar sign in front; for example, a monthlyPrice of
		// 2.5 becomes "$2.5".
		builder.setTitle(R.string.app_name)
				.setMessage(String.format(getString(R.string.did_order_msg), getString(R.string.app_name), country, area.areaName,
						period.months, ("$" + period.monthlyPrice)))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						didManager.buyDid(period, area);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void showRemoveDialog(final DidNumber number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage(String.format(getString(R.string.did_remove_msg), getString(R.string.app_name), number.phoneNumber))
				.setPositiveButton(R.string.did_remove, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The Remove and Keep buttons both call removeDid for this number and
						// differ only in the flag passed; Cancel makes no call.
						didManager.removeDid(number.phoneNumber, true);
						dialog.dismiss();
					}
				}).setNeutralButton(R.string.did_keep, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						didManager.removeDid(number.phoneNumber, false);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	final void showInsufficientFunds() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage(getString(R.string.did_insufficient_funds))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showBuySuccessDialog(DidNumber number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(getString(R.string.did_buy_succes) + " " + number.phoneNumber)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	final void showNumberRemoved() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name).setMessage(getString(R.string.did_number_removed))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onResume() {
		// Reloads the numbers whenever the screen returns to the foreground; the result then
		// decides, through refreshNumbers, which section is shown.
		didManager.fetchDids();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Closes the progress dialog at once when the activity stops, instead of through the
		// scheduleHide used by hideProgress.
		stopRequester();
		super.onStop();
	}

	private void requestPlan(DidOffer plan) {
		// A null plan is ignored and no area request is made.
		if (plan != null) {
			didManager.fetchAreas(plan);
		}
	}

	private void setBuySectionVisible(boolean isVisible) {
		// The buy section and the buy-new section are shown one at a time; showing the buy section
		// also asks the provider for countries.
		if (isVisible) {
			buySection.setVisibility(View.VISIBLE);
			buyNewSection.setVisibility(View.GONE);
			refreshBuyPanel();
		} else {
			buySection.setVisibility(View.GONE);
			buyNewSection.setVisibility(View.VISIBLE);
		}
	}

	private void setNumbersSectionVisible(boolean isVisible) {
		if (isVisible) {
			numbersSection.setVisibility(View.VISIBLE);

		} else {
			numbersSection.setVisibility(View.GONE);
		}
	}

	private void setNumberEditVisible(boolean isVisible) {
		if (isVisible) {
			numberEditButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the layout, unlike the GONE used for the
			// sections.
			numberEditButton.setVisibility(View.INVISIBLE);
		}
	}

	protected void refreshNumbers() {
		// Example: an empty list gives hasNumbers false, so the numbers section and the edit
		// button are hidden and the buy section opens with a country fetch; a list of two numbers
		// does the opposite.
		boolean hasNumbers = !numberList.isEmpty();
		setNumbersSectionVisible(hasNumbers);
		setBuySectionVisible(!hasNumbers);
		setNumberEditVisible(hasNumbers);
	}
}
