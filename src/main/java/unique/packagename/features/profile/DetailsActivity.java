/*
 * Edits the profile passed in the "extraUserProfile" extra: names, city, sex, birthday and
 * country. onCreate fills the fields from the profile, and the sex and birthday labels open popups
 * that write straight into it. finish copies the text fields, the sex label and the spinner's
 * country back into the profile and returns it as the result. With no profile in the intent, the
 * spinner is hidden, a toast is shown, no listeners are set and the result is RESULT_CANCELED.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.LogFacade;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.util.DateFormatter;

public class DetailsActivity extends BaseActivity {

	private EditText firstNameField;
	private EditText lastNameField;

	private LinearLayout sexSection;
	private TextView sexValue;

	private PopupWindow sexPopup;
	private PopupWindow datePopup;

	private Context context;

	private TextView birthdayValue;

	UserProfile userProfile;

	private ProfileSpinnerAdapter countryAdapter;
	private Spinner countrySpinner;
	private EditText cityField;
	/**
	 * Adapter position of the chosen country; 0 is the fallback when no country matches or nothing
	 * is selected.
	 */
	private int selectedCountry = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);

		context = this;

		findViews();

		userProfile = getIntent().getParcelableExtra("extraUserProfile");

		// Every setup step below reads userProfile, so all of it is skipped when the extra is
		// missing.
		if (userProfile != null) {
			setupCountrySpinner();
			populateFields();
			setClickListeners();
		}
		else{
			hideCountrySpinner();
			Toast.makeText(context, getString(R.string.profile_problem_details), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The string "NULL" marks an unset value, and such a field keeps its layout text. A sex of
	 * "NULL" leaves the label as laid out, which sexCodeOf later turns into "" unless it matches a
	 * known label.
	 */
	private void populateFields() {
		if(!(userProfile.getFirtsName().equals("NULL")))
		firstNameField.setText(userProfile.getFirtsName());
		if(!(userProfile.getLastname().equals("NULL")))
		lastNameField.setText(userProfile.getLastname());
		if(!(userProfile.getCity().equals("NULL")))
		cityField.setText(userProfile.getCity());

		if(!(userProfile.getSex().equals("NULL")))
		refreshSex();

		refreshBirthday();
	}

	private void setClickListeners() {

		sexValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showSexPopup(v);

			}
		});

		birthdayValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				showDatePopup(v);

			}

		});
	}

	private void findViews() {
		firstNameField = (EditText) findViewById(R.id.profile_first_name_val);
		lastNameField = (EditText) findViewById(R.id.profile_last_name_val);
		sexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
		sexValue = (TextView) findViewById(R.id.profile_sex_val);
		birthdayValue = (TextView) findViewById(R.id.profile_birthday_val);
		countrySpinner = (Spinner) findViewById(R.id.details_country_spiner);
		cityField = (EditText) findViewById(R.id.profile_city_val);
	}

	private void refreshSex() {

		if (userProfile != null) {
			setSexText(userProfile.getSex());
		}

	}

	/**
	 * The codes "f" and "m" map to their labels; anything else, including "", shows the not-set
	 * label.
	 */
	private void setSexText(String sex) {
		if (sex.equals("f")) {
			sexValue.setText(getString(R.string.profile_sex_female));
		} else if (sex.equals("m")) {
			sexValue.setText(getString(R.string.profile_sex_male));
		} else {
			sexValue.setText(getString(R.string.profile_sex_notset));
		}
	}

	/**
	 * Shows the formatted birthday unless it is null, falls on the 1900-01-01 day, or formatting
	 * throws. In each of those cases the label is cleared so no stale date stays visible.
	 */
	@SuppressWarnings("deprecation")
	private void refreshBirthday() {

		boolean isValueSet = false;
		if (userProfile != null) {

			Date bday = userProfile.getBirthday();

			if (bday != null) {
				try {
					if (!DateFormatter.isSameDay(bday,
							UserProfile.parseBirthday("1900-01-01"))) {
						String dataFormated = userProfile
								.getBirthdayString(context);

						birthdayValue.setText(dataFormated);
						isValueSet = true;

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (!isValueSet) {
				birthdayValue.setText("");
			}
		}

	}

	/**
	 * Inverse of setSexText: it turns the shown label back into its code, so the saved sex is
	 * whatever the label shows. The not-set label, or any other text, gives "".
	 */
	private String sexCodeOf(String label) {
		if (label.equals(getString(R.string.profile_sex_female))) {
			return "f";
		} else if (label.equals(getString(R.string.profile_sex_male))) {
			return "m";
		} else {
			return "";
		}
	}

	/**
	 * Picks the initial country from the profile's code, or, when that is "", from the SIM's
	 * country ISO upper-cased with Locale.ROOT. So "de" becomes "DE" and matches an item
	 * containing "[DE]".
	 */
	private void setupCountrySpinner() {
		countryAdapter = new ProfileSpinnerAdapter(this);
		countrySpinner.setAdapter(countryAdapter);
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = userProfile.getCountry();
		LogFacade.debug("Recieved countryIso: " + countryIso);
		if ("".equals(countryIso)) {
			countryIso = manager.getSimCountryIso().toUpperCase(java.util.Locale.ROOT);
		}
		selectedCountry = findCountryIndex(countryIso);
		countrySpinner.setSelection(selectedCountry);
		setupCountryListener();
	}

	private void setupCountryListener() {

		countrySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// finish reads the country code from this position through
						// getSelectedCountryCode.
						selectedCountry = position;
						hideKeyboard();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						selectedCountry = 0;
					}
				});
	}

	private void hideCountrySpinner() {
		if (countrySpinner != null) {
			countrySpinner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the first item whose text contains the code in square brackets, otherwise 0. An
	 * empty code always gives 0.
	 */
	private int findCountryIndex(String countryCode) {

		if (!"".equals(countryCode)) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				if (countryAdapter.getItem(i).toString()
						.contains("[" + countryCode + "]")) {
					return i;
				}
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Takes the text between the first "[" and the first "]"; for an item "Germany [DE]" this
	 * yields "DE".
	 */
	private String getSelectedCountryCode() {
		String countryAndCode = countryAdapter.getItem(selectedCountry)
				.toString();
		int index1 = countryAndCode.indexOf("[");
		int index2 = countryAndCode.indexOf("]");

		return countryAndCode.substring(index1 + 1, index2);
	}

	/**
	 * Also runs when back leaves the activity, so whenever a profile exists the edits are returned
	 * with RESULT_OK.
	 */
	@Override
	public void finish() {
		if (userProfile != null) {
			saveFields();
			Intent data = new Intent();
			data.putExtra("extraUserProfile", userProfile);
			setResult(RESULT_OK, data);

		} else {
			Intent data = new Intent();
			setResult(RESULT_CANCELED, null);
		}
		// The sex popup is closed so its window does not stay attached after the activity ends.
		if (sexPopup != null) {
			sexPopup.dismiss();
		}

		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sex popup; only a second back leaves the activity.
		if (sexPopup != null) {
			if (sexPopup.isShowing()) {
				sexPopup.dismiss();
			} else {
				super.onBackPressed();
			}

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sex is stored from the label through sexCodeOf and country from the spinner position. The
	 * birthday is not set here because the date popup already wrote it into the profile.
	 */
	private void saveFields() {
		userProfile.setFirstName(getFirstNameText());
		userProfile.setLastname(getLastNameText());
		userProfile.setSex(getSexCode());
		userProfile.setCountry(getCountry());
		userProfile.setCity(getCityText());
	}

	private void showSexPopup(View v) {

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.sex_choose, null);

		// A new popup is built on each tap. The field keeps the latest one so finish and back can
		// close it.
		sexPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		sexPopup.setTouchable(true);
		sexPopup.setOutsideTouchable(true);
		sexPopup.setFocusable(true);
		// An empty background is set so that touches outside the popup can dismiss it.
		sexPopup.setBackgroundDrawable(new BitmapDrawable());
		
		wireSexButtons(popupView);

		sexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);

	}

	private void wireSexButtons(View popupView) {
		ImageButton femaleButton = (ImageButton) popupView
				.findViewById(R.id.profile_sex_w);
		ImageButton maleButton = (ImageButton) popupView
				.findViewById(R.id.profile_sex_m);
		ImageButton unknownButton = (ImageButton) popupView
				.findViewById(R.id.profile_sex_u);

		// Each choice stores its code in the profile at once and then refreshes the label from
		// that code.
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userProfile.setSex("f");
				refreshSex();
				sexPopup.dismiss();
			}
		});
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userProfile.setSex("m");
				refreshSex();
				sexPopup.dismiss();
			}
		});
		unknownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userProfile.setSex("");
				refreshSex();
				sexPopup.dismiss();
			}
		});
	}

	private void showDatePopup(View v) {

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.details_date_picker,
				null);

		datePopup = new PopupWindow(popupView);

		datePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		datePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		datePopup.setTouchable(true);
		datePopup.setOutsideTouchable(true);
		datePopup.setFocusable(true);
		datePopup.setBackgroundDrawable(new BitmapDrawable());

		wireDatePicker(popupView);

		datePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	private void wireDatePicker(View popupView) {
		ImageButton acceptButton = (ImageButton) popupView
				.findViewById(R.id.details_accept);
		final ImageButton deleteButton = (ImageButton) popupView
				.findViewById(R.id.details_delete);

		
		// Captured when the popup is built; it is the upper limit for an accepted birthday.
		final GregorianCalendar today = new GregorianCalendar();
		final DatePicker datePicker = (DatePicker) popupView
				.findViewById(R.id.details_date);
		Date bday =userProfile.getBirthday();
		if (bday != null) {
			// Date.getYear counts from 1900, and months are 0-based in both Date and DatePicker.
			// So a birthday in March 1990 sets year 1990 and month 2.
			datePicker.updateDate(bday.getYear() + 1900, bday.getMonth(), bday.getDate());
		}

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing focus commits a value typed into the picker's fields before it is read.
				datePicker.clearFocus();

				if (datePicker != null) {
					Calendar userDate = Calendar.getInstance();
					userDate.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth());

					// A date after the captured "today" is refused with a toast, and the popup
					// still closes below.
					if (userDate.after(today)) {
						// TOAST ERROR
						Toast.makeText(
								context,
								R.string.details_activity_birht_date_in_future_error,
								Toast.LENGTH_LONG).show();
					} else {

						int day = datePicker.getDayOfMonth();
						// DatePicker months start at 0, so 1 is added. 15 March 1990 becomes
						// "1990-3-15", without zero padding, which parseBirthday then reads.
						int month = datePicker.getMonth() + 1;
						int year = datePicker.getYear();
						String date = String.valueOf(year) + "-" + String.valueOf(month) + "-"
								+ String.valueOf(day);
						saveBirthday(date);
						refreshBirthday();
					}
				}
				datePopup.dismiss();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// 1900-01-01 stands for an unset birthday
				saveBirthday("1900-01-01");
				refreshBirthday();
				datePopup.dismiss();
				
			}
		});

	}

	/**
	 * A string that fails to parse is only logged, leaving the stored birthday unchanged.
	 */
	private void saveBirthday(String s) 
	{
		try {
			Date bday = UserProfile.parseBirthday(s);
			userProfile.setBirthday(bday);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private String getFirstNameText() {
		return firstNameField.getText().toString();
	}

	private String getLastNameText() {
		return lastNameField.getText().toString();
	}

	/**
	 * The code comes from the label text, so a sex never set by the popup or the profile comes
	 * back as "" unless the label happens to match.
	 */
	private String getSexCode() {
		return sexCodeOf(sexValue.getText().toString());
	}

	private String getCountry() {
		return getSelectedCountryCode();
	}

	private String getCityText() {
		return cityField.getText().toString();
	}

}
