/*
 * Lets the user pick which of their numbers is used as the display name, and toggle number
 * sharing. Each onResume clears or creates the radio group and starts an asynchronous load of
 * owned numbers. Once loaded, it adds a button for the registration username, one for the profile
 * username and one per owned number, then selects one. onPause writes a changed selection into the
 * display-name setting and re-registers. finish stores the share toggle into the profile from
 * "extraUserProfile" and returns it.
 */
package unique.packagename.features.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidOffer;
import unique.packagename.features.did.DidOfferListener;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.settings.SettingsManager;
import unique.packagename.sip.SipContactsSynchronizationManager;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.MainTextView;

public class UserDidNumberActivity extends BaseActivity {

	private UserProfile userProfile;

	private RadioGroup didGroup;

	/**
	 * Buttons in the order they were added to didGroup. selectedDidIndex points into this list at
	 * the button selected in code, and onPause compares it with the checked one.
	 */
	private ArrayList<UserDidNumberActivity.DidRadioButton> didRadioButtons;
	// selected did
	private int selectedDidIndex;

	private LinearLayout buyDidsSection;
	private ImageButton buyDidsButton;

	/**
	 * Used to run loader callbacks and dialog work on the main thread, where the activity creates
	 * it.
	 */
	Handler handler = new Handler();

	private DidOfferProvider didLoader;
	Context context;
	ProgressDialog progressDialog;

	private ToggleButton sharePhoneToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dids_details);
		context = this;

		userProfile = getIntent().getParcelableExtra("extraUserProfile");

		findViews();
		sharePhoneToggle = (ToggleButton) findViewById(R.id.profile_share_your_number_checkbox);
		
		if (userProfile != null) {
			// The toggle starts from the profile; without a profile it keeps its layout state.
			sharePhoneToggle.setChecked(userProfile.getSharePhone());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The group is emptied or created first so the loader's result adds buttons to a clean
		// group, and the selection listener is then attached to that same group.
		rebuildDidGroup();
		refreshDids();
		setupDidSelectionListener();
	}

	private void findViews() {
		buyDidsSection = (LinearLayout) findViewById(R.id.buy_dids_section);
		buyDidsButton = (ImageButton) findViewById(R.id.buy_dids_button);
	}

	private void refreshDids() {
		createDidLoader();
		didLoader.fetchDids();
		// A fresh loader and fresh click listeners are created on each resume.
		buyDidsSection.setOnClickListener(createBuyClickListener());
		buyDidsButton.setOnClickListener(createBuyClickListener());
	}

	private void setupDidSelectionListener() {
		didGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Kept inside the listener, so only the previously checked button is reset to the
			// normal colour. The listener made on the next onResume starts with none.
			private RadioButton previousButton;

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) group
						.findViewById(checkedId);
				radioButton.setTextColor(getResources().getColor(
						R.color.vippie_pink));
				if (previousButton != null) {
					previousButton.setTextColor(getResources().getColor(
							R.color.text_noneditable));
				}
				previousButton = radioButton;

			}
		});

	}

	public Boolean isSharePhoneChecked() {
		return sharePhoneToggle.isChecked();
	}

	private View.OnClickListener createBuyClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBuyDids();
			}
		};
	}

	private void openBuyDids() {
		Intent intent = new Intent(context, DidActivity.class);
		startActivity(intent);
	}

	private void rebuildDidGroup() {
		if (didGroup != null) {
			didGroup.removeAllViews();
		} else {
			LinearLayout holder = (LinearLayout) findViewById(R.id.radiogroup_holder);
			didGroup = new RadioGroup(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.addView(didGroup, params);
		}

	}

	private void showDids(ArrayList<DidNumber> didsArray) {
		didRadioButtons = new ArrayList<UserDidNumberActivity.DidRadioButton>(
				didsArray.size() + 2);
		Settings settings = VippieApplication.getSettings();
		String localNumber = settings.getRegistrationUsername();
		if (!StringUtils.isEmpty(localNumber)) {
			UserDidNumberActivity.DidRadioButton button = new UserDidNumberActivity.DidRadioButton(
					context);
			styleDidButton(button);
			button.setDidNumber(localNumber);
			didGroup.addView(button);
			didRadioButtons.add(button);
		}

		if (userProfile != null) {

			if (!StringUtils.isEmpty(userProfile.getUsername())) {
				UserDidNumberActivity.DidRadioButton button = new UserDidNumberActivity.DidRadioButton(
						context);
				styleDidButton(button);
				button.setDidNumber(userProfile.getUsername());
				didGroup.addView(button);
				didRadioButtons.add(button);
			}
		}

		for (int i = 0; i < didsArray.size(); i++) {
			UserDidNumberActivity.DidRadioButton button = new UserDidNumberActivity.DidRadioButton(
					context);
			styleDidButton(button);
			didGroup.addView(button);
			// Owned numbers are always shown with a leading '+'.
			button.setDidNumber(didsArray.get(i).phoneNumber, true);
			didRadioButtons.add(button);
		}

		// Selection order is the button matching getDisplayName, then the one matching
		// getRegistrationUsername, then the first button.
		selectDidOrFallback(settings.getDisplayName(),
				settings.getRegistrationUsername());
	}

	private void styleDidButton(RadioButton button) {
		button.setTextColor(getResources().getColor(R.color.text_noneditable));
		MainTextView.setCustomFont(button);
	}

	private void selectDidOrFallback(String displayName, String registrationUsername) {

		boolean found = selectMatchingDid(displayName, false);
		if (!found) {
			selectDid(registrationUsername);
		}
	}

	/**
	 * Checks every matching button, so with duplicates the last one wins and selectedDidIndex
	 * points to it. No match falls back to the first button.
	 */
	protected void selectDid(String number) {
		boolean found = false;

		for (int i = 0; i < didRadioButtons.size(); i++) {

			if ((didRadioButtons.get(i) != null)
					&& (didRadioButtons.get(i).getText().toString().trim()
							.equals(number))) {

				selectedDidIndex = i;
				didRadioButtons.get(i).setChecked(true);

				found = true;
			}
		}

		if (!found)
			selectFirstDid();
	}

	protected void selectFirstDid() {
		// With no number to show, nothing is selected.
		if (didRadioButtons.isEmpty())
			return;
		didRadioButtons.get(0).setChecked(true);
		selectedDidIndex = 0;
	}

	/**
	 * Returns the passed-in found value unchanged when nothing matches, so callers pass false to
	 * learn whether this search hit. As in selectDid, the last match wins.
	 */
	protected boolean selectMatchingDid(String number, boolean found) {

		for (int i = 0; i < didRadioButtons.size(); i++) {

			if ((didRadioButtons.get(i) != null)
					&& (didRadioButtons.get(i).getText().toString().trim()
							.equals(number))) {

				selectedDidIndex = i;
				didRadioButtons.get(i).setChecked(true);

				found = true;
			}
		}

		return found;
	}

	@Override
	public void finish() {
		if (userProfile != null) {
			Intent data = new Intent();
			// Only the share toggle is copied into the profile here; the number choice is saved
			// separately in onPause.
			saveSharePhone();
			data.putExtra("extraUserProfile", userProfile);
			setResult(RESULT_OK, data);

		} else {

			setResult(RESULT_CANCELED, null);
		}
		super.finish();
	}

	private void saveSharePhone() {
		userProfile.setSharePhone(isSharePhoneChecked());
	}

	@Override
	protected void onPause() {
		saveSelectedDid();
		super.onPause();
	}

	/**
	 * selectedDidIndex is set only by selection in code, so a checked button different from it
	 * means the user picked another number. For example, if the display name matched button 1 and
	 * the user checks button 2, button 2's text becomes the display name, is saved, and
	 * registration is redone. If the numbers have not loaded, didRadioButtons is null and nothing
	 * is saved.
	 */
	private void saveSelectedDid() {
		int selectedDidId = didGroup.getCheckedRadioButtonId();
		if (selectedDidId != -1) {
			RadioButton radioButton = (RadioButton) didGroup
					.findViewById(selectedDidId);
			
			if ((didRadioButtons != null)
					// only save when the selection has changed
					&& (didRadioButtons.get(selectedDidIndex) != radioButton)) {
				
				// DidRadioButton.getText returns the bare number, so the stored display name
				// carries no padding.
				String displayName = radioButton.getText().toString().trim();
				SettingsManager settings = VippieApplication.getSettings()
						.getSettingsManager();
				settings.get("settings_key_display_name").setValue(displayName);
				settings.save();
				LogFacade.debug("UserDidNumberActivity reregistering");
				VippieApplication.unregister();
				LogFacade.debug("Register triggered by UserDidNumberActivity onPause");
				VippieApplication.register();				
			}
			
		} else {

			// track here that did not selected
			EasyTracker easyTracker = EasyTracker.getInstance(context);
			easyTracker.send(MapBuilder.createAppView().build());
		}
	}

	private void createDidLoader() {
		didLoader = new DidOfferProvider(context, new DidOfferListener() {
			@Override
			public void onDidsLoaded(final ArrayList<DidNumber> ownDids) {

				// Posting through the handler adds the buttons on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDids(ownDids);
					}
				});
			}

			@Override
			public void onOffersLoaded(TreeMap<String, DidOffer[]> offers) {
			}

			@Override
			public void onAreasLoaded(ArrayList<AreaOffer> areas) {
			}

			@Override
			public void onDidBought(DidNumber number) {
			}

			@Override
			public void onInsufficientBalance() {
			}

			@Override
			public void onNumberTaken() {
			}

			@Override
			public void onError(String errorMessage) {
			}

			@Override
			public void onLoadStarted() {
				showProgress();
			}

			@Override
			public void onLoadFinished() {
				hideProgress();
			}

			@Override
			public void onLoadFailed() {
			}
		});
	}

	final void showProgress() {
		// A dialog is created only when none is showing. Back or an outside touch can cancel it,
		// which triggers the dismiss listener.
		if (progressDialog == null || !progressDialog.isShowing()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(context, "",
							getString(R.string.please_wait));
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(true);
					progressDialog
							.setOnDismissListener(new DidNumberDismissListener(
									UserDidNumberActivity.this));
				}
			});
		}
	}

	final void hideProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Clearing the field lets the next showProgress create a new dialog.
					progressDialog = null;
				}
			}
		});
	}

	private class DidRadioButton extends RadioButton {

		public DidRadioButton(Context context) {
			super(context);
		}

		/**
		 * Non-alpha numbers, or any number with forceMaskInUi set, get a leading '+', and two
		 * spaces pad the text, so "48123" shows as "  +48123".
		 */
		public void setDidNumber(String number, boolean forceMaskInUi) {
			if (!isDisplayableNumber(number) || forceMaskInUi) {
				number = '+' + number;
			}
			super.setText("  " + number);
		}

		public void setDidNumber(String number) {
			setDidNumber(number, false);
		}

		@Override
		public CharSequence getText() {
			// Undoes setDidNumber: it trims the padding and, for non-alpha numbers, drops a
			// leading '+'. So "  +48123" reads back as "48123" and can be compared with the stored
			// settings values.
			String number = super.getText().toString().trim();
			if (!isDisplayableNumber(number)) {
				if (number.startsWith("+")) {
					number = number.substring(1);
				}
			}
			return number;
		}

		/**
		 * Helper to verify if given number is displayable (without +).
		 */
		private boolean isDisplayableNumber(String number) {
			return SipContactsSynchronizationManager.isAlphaAddress(number);
		}
	}
}
