/*
 * Base fragment for the registration screens. onCreateView inflates the subclass's layout, records
 * the host activity and a hardware id, binds the terms, privacy and country views and attaches the
 * country adapter. onViewCreated then preselects the country that matches the SIM's ISO code and
 * only afterwards installs the listener that reports selections to onCountrySelected. Each country
 * entry is text containing an ISO code in square brackets and a dialing code in "(+...)", and the
 * index lookup, the code parsing and the number check all read that text. showExistingAccount and
 * showActivatedAccount show a toast, write the account into the settings and open the dialer tabs
 * while finishing the activity.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvatra.util.LogFacade;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.TrackedFragment;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.tellfriend.TellFriendHelper;
import unique.packagename.registration.account.ClosedLabelSpinnerAdapter;
import unique.packagename.settings.SettingsManager;
import unique.packagename.util.GuardedPoster;
import unique.packagename.util.StringUtils;

public abstract class BaseRegistrationActivity extends TrackedFragment {

	protected LinearLayout termsLayout;
	protected Button termsButton;
	protected Button privacyButton;
	/**
	 * Hardware id read through DeviceIdentifier on each onCreateView.
	 */
	protected String deviceName;
	public Activity activity;
	protected Spinner countrySpinner;
	protected CountrySpinnerAdapter countryAdapter;
	/**
	 * Position in countryAdapter of the chosen country; it starts at 0, the first entry, and is
	 * reset to 0 when nothing is selected.
	 */
	protected int selectedCountryIndex = 0;
	public GuardedPoster countryHelper = new GuardedPoster(this);

	protected abstract void onCountrySelected(int which, String selectedCountryCode);

	protected abstract int getLayoutResId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity is stored before the setup calls because setupCountrySpinner builds the adapter
		// from it and the click handlers later build their intents from it.
		View view = inflateContent(inflater, container);
		activity = getActivity();
		deviceName = DeviceIdentifier.getHardwareId(activity);
		bindViews(view);
		setTermsClickListener();
		setPrivacyClickListener();
		setupCountrySpinner();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// detectSimCountry relies on the adapter attached in onCreateView, and it runs before
		// setupCountryListener installs the selection listener.
		detectSimCountry();
		setupCountryListener();
	}

	/**
	 * Inflated without attaching to container, because the fragment framework adds the returned
	 * view itself.
	 */
	protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutResId(), container, false);
	}

	private void bindViews(View view) {
		termsButton = (Button) view.findViewById(R.id.registration_terms);
		privacyButton = (Button) view.findViewById(R.id.registration_privacy);
		termsLayout = (LinearLayout) view.findViewById(R.id.terms);
		countrySpinner = (Spinner) view.findViewById(R.id.registration_country_spiner);
	}

	/**
	 * Opens the EULA URL resource in SimpleWebView with its title shown; openPrivacy does the same
	 * for the privacy URL resource.
	 */
	protected void openTerms() {
		String url = getString(R.string.dialer_eula);
		Intent intent = new Intent(activity, SimpleWebView.class);
		SimpleWebView.setUrl(intent, url);
		SimpleWebView.setShowTitle(intent, true);
		startActivity(intent);
	};

	protected void openPrivacy() {
		String url = getString(R.string.dialer_privacy);
		Intent intent = new Intent(activity, SimpleWebView.class);
		SimpleWebView.setUrl(intent, url);
		SimpleWebView.setShowTitle(intent, true);
		startActivity(intent);
	};

	protected void setTermsClickListener() {
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTerms();
			}

		});
	}

	protected void setPrivacyClickListener() {
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacy();
			}
		});
	}

	/**
	 * The two account entry points differ only in their message: each shows it as a long toast,
	 * saves the credentials and moves on to the main screen.
	 */
	public void showExistingAccount(String login, String password, String number, String email, String userName) {
		String message = getExistingAccountMessage();
		showMessage(login, password, number, email, userName, message);
	}

	protected String getExistingAccountMessage() {
		return getText(R.string.registration_existing_account).toString();
	}

	public void showActivatedAccount(String login, String password, String number, String email, String userName) {
		String message = getActivatedAccountMessage();
		showMessage(login, password, number, email, userName, message);
	}

	private void showMessage(String login, String password, String number, String email, String userName, String message) {

		showToast(login, password, number, email, userName, message);
		return;
	};

	private void showToast(String login, String password, String number, String email, String userName, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		onSaveRequested(login, password, number, email, userName);
	}

	protected String getActivatedAccountMessage() {
		return getText(R.string.registration_activated_account).toString();
	}

	private void onSaveRequested(String login, String password, String number, String email, String userName) {
		saveAndExit(login, password, number, email, userName);
	}

	protected void saveAndExit(String login, String password, String number, String email, String userName) {
		saveUserData(login, password, number, email, userName);
		openMainActivity();
	}

	/**
	 * Static, so it needs no fragment instance. Stores the login under settings_key_user_name and
	 * the number argument under settings_key_country_code, marks the first run as done and the
	 * account as registered, and writes everything with a single save call at the end.
	 */
	public static void saveUserData(String numberInSwitch, String password, String number, String mail, String userName) {
		LogFacade.debug("BaseRegistrationActivity: saving userData to prefs");
		SettingsManager prefs = VippieApplication.getSettings().getSettingsManager();
		prefs.get("settings_key_user_name").set(numberInSwitch);
		prefs.get("settings_key_password").set(password);
		prefs.get("settings_key_registration_username").set(userName);
		// without a display name the registration user name is used
		String displayName = StringUtils.isEmpty(mail) ? userName : mail;
		prefs.get("settings_key_display_name").set(displayName);
		prefs.get("settings_key_first_run").set(false);
		prefs.get("settings_key_registered").set(true);
		prefs.get("settings_key_country_code").set(number);
		prefs.save();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing DialerTabsActivity forward and removes the
	 * activities above it; the host activity is then finished so that back does not return to
	 * registration.
	 */
	protected void openMainActivity() {
		Intent main = new Intent(activity, DialerTabsActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(main);
		activity.finish();
	}

	protected void setupCountrySpinner() {
		countryAdapter = new ClosedLabelSpinnerAdapter(activity);
		countrySpinner.setAdapter(countryAdapter);
	}

	/**
	 * getSimCountryIso gives a code such as "us", which findCountryIndex matches against "[US]";
	 * an empty code or one with no matching entry selects index 0.
	 */
	protected void detectSimCountry() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = tm.getSimCountryIso();
		LogFacade.debug("Recieved countryIso: " + countryIso);
		selectedCountryIndex = findCountryIndex(countryIso);
		countrySpinner.setSelection(selectedCountryIndex);
	}

	/**
	 * Each new position is stored in selectedCountryIndex before getSelectedCountryCode reads it,
	 * so the code passed to onCountrySelected belongs to the chosen row.
	 */
	protected void setupCountryListener() {
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedCountryIndex = position;
				String selectedCountryCode = getSelectedCountryCode();
				onCountrySelected(position, selectedCountryCode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedCountryIndex = 0;
			}
		});
	}

	/**
	 * The spinner's current item text is used as the country name, and CountryCodeResolver checks
	 * the number against it; the result is logged and returned.
	 */
	protected CountryCodeResolver.Country checkNumberCountry(String number) {
		String countryName = (String) countrySpinner.getSelectedItem();
		CountryCodeResolver countryCodeResolver = new CountryCodeResolver(activity);
		CountryCodeResolver.Country country = countryCodeResolver.findCountry(number, countryName);

		LogFacade.debug(String.format("BaseRegistrationActivity: checkNumberCountry for number: %s result: %s", number, country));
		return country;
	}

	/**
	 * Returns the text between the first "(+" and the next ")": for an entry such as "Poland (+48)
	 * [PL]" start is 8, which yields "48". An entry with no ")" after that point makes substring
	 * throw StringIndexOutOfBoundsException.
	 */
	protected String getSelectedCountryCode() {
		String selectedItem = countryAdapter.getItem(selectedCountryIndex).toString();
		int start = selectedItem.indexOf("(+") + 2;
		return selectedItem.substring(start, selectedItem.indexOf(")", start));
	}

	/**
	 * The ISO code is upper-cased with the root locale, so "pl" matches "[PL]"; the first matching
	 * entry wins, and an empty code or no match gives 0.
	 */
	protected int findCountryIndex(String iso) {
		if (!iso.equals("")) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				if (countryAdapter.getItem(i).toString().contains("[" + iso.toUpperCase(java.util.Locale.ROOT) + "]")) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Same search as findCountryIndex, but returns the dialing code of the first matching entry;
	 * setting i to the count ends the loop after that match. With no match the text stays empty,
	 * and parseCountryCode turns it into "".
	 */
	protected String findCountryCode(String iso) {
		String countryCode = "";
		if (!iso.equals("")) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				if (countryAdapter.getItem(i).toString().contains("[" + iso.toUpperCase(java.util.Locale.ROOT) + "]")) {
					countryCode = countryAdapter.getItem(i).toString();
					i = countryAdapter.getCount();
				}
			}
			countryCode = parseCountryCode(countryCode);
		}

		return countryCode;
	}

	/**
	 * firstIndex points just past "(+", and lastIndex is the first ")" anywhere in the text. For
	 * "X (+44) [GB]" they are 4 and 6, giving "44". For empty text they are 1 and -1, so the
	 * result is "".
	 */
	protected String parseCountryCode(String str) {
		try {
			final String pattern = "(+";
			int firstIndex = str.indexOf(pattern) + pattern.length();
			int lastIndex = str.indexOf(")");

			if (firstIndex > -1 && lastIndex > firstIndex) {
				return str.substring(firstIndex, lastIndex);
			}
		} catch (Exception e) {
			LogFacade.error("Error getting country code from iso", e);
		}
		return "";
	}

	/**
	 * StringBuilder.append turns a null argument into the text "null".
	 */
	public String concat(String str1, String str2) {
		return new StringBuilder().append(str1).append(str2).toString();
	}

	protected void sendSupportEmail() {
		launchEmailIntent(activity);
	}

	/**
	 * Builds a mailto URI addressed to the support_email resource, with empty subject and body
	 * parameters, and hands it to TellFriendHelper.sendEmail.
	 */
	public static void launchEmailIntent(Context activity) {
		String uriText = "mailto:" + activity.getString(R.string.support_email) + "?subject=" + Uri.encode("") + "&body=" + Uri.encode("");
		TellFriendHelper.sendEmail(activity, uriText);
	}

	@Override
	public void onDetach() {
		LogFacade.error("BaseRegistrationActivity, detaching fragment " + getActivity().getClass().getName());
		super.onDetach();
	}
}
