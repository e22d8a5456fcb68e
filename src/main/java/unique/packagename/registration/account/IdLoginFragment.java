/*
 * Runs a login screen that accepts either an account id with a password, or a phone number that is
 * looked up first and may then need a password. Every username edit goes through
 * onUsernameChanged, which picks a LoginMode; the mode shows or hides the password row, the
 * forgot-password link and the country code. The login button validates the input, and
 * submitCredentials sends a number without a password to the activation RegistrationHandler and
 * everything else to the account RegistrationHandler. Replies come back through IdLoginCallback
 * and IdLoginActivationCallback, which drive the screen via loginMode and showExistingAccount.
 * Separately, onResume takes an activation link from the launching intent and posts its code to
 * the server on a background thread.
 */
package unique.packagename.registration.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.DialerTabsActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.registration.CountryCodeResolver;
import unique.packagename.registration.RegistrationDialogs;
import unique.packagename.registration.activation.NumberRegistrationFragment;
import unique.packagename.registration.activation.RegistrationListener;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UsernameValidator;
import unique.packagename.widget.DefocusableEditText;

/**
 * Login screen for signing in with an account id or a phone number.
 */
public class IdLoginFragment extends BaseRegistrationActivity implements
		View.OnClickListener {
	private DefocusableEditText usernameField;
	private DefocusableEditText passwordField;
	private RegistrationHandler registrationHandler;
	private unique.packagename.registration.activation.RegistrationHandler activationHandler;
	/**
	 * Built once when the class loads, from the server URL PJSIPWrapper reports at that time.
	 */
	protected static final String activationUrl = PJSIPWrapper.getServerUrl()
			+ "/aa.ashx";
	/**
	 * Package-visible so IdLoginActivationCallback can switch the screen into the password step.
	 */
	LoginMode loginMode = new LoginMode();
	private LinearLayout loginButton;
	private TableRow passwordRow;
	private LinearLayout passwordLostContainer;
	private TextView forgotPasswordLink;
	private TextView modeLabel;
	private ImageView helpIdIcon;
	private ImageView helpPassIcon;
	private TextView countryCodeView;

	@Override
	protected int getLayoutResId() {
		return R.layout.registration_activity_id_login;
	}

	@Override
	protected void setupCountrySpinner() {
		countryAdapter = new ClosedLabelSpinnerAdapter(activity);
		countrySpinner.setAdapter(countryAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// A user who is already logged in skips this screen: the dialer opens and the activity
		// finishes without binding views or creating handlers.
		if (VippieApplication.getInstance().isLoggedIn()) {
			startActivity(new Intent(activity, DialerTabsActivity.class));
			activity.finish();
		} else {
			// Must run first, because restoreFromIntent and every loginMode.setMode call write to
			// the views assigned here.
			bindViews(v);
			createRegistrationHandler();
			initActivationHandler();
			// Restoring the username fires the text watcher while loginMode is still disabled,
			// so the mode for the restored username is applied again once it is enabled.
			restoreFromIntent(activity.getIntent());
			loginMode.enable();
			onUsernameChanged();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!VippieApplication.getInstance().isLoggedIn()) {
			// Activation links are only handled while no one is logged in.
			processActivationIntent(activity.getIntent());
		}
	}

	private void processActivationIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			// Clearing the data makes the link single-use: a later onResume with the same intent
			// finds no URI and does not post the code again.
			intent.setData(null);
			String code = uri.getQueryParameter("code");
			activateAccount(code);
		}
	}

	private void activateAccount(final String code) {
		// The post runs on its own thread. result stays null if the post throws, and
		// showActivationResult reports null as a server error.
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("ac", code));
				String result = null;
				FastPostHttp http = new FastPostHttp();
				try {
					result = http.post(params, activationUrl);
				} catch (Exception e) {
					LogFacade.error("Error during activating account ", e);
				}
				showActivationResult(result);
				LogFacade.debug("Response: " + result);
			}
		}.start();
	}

	private void showActivationResult(final String result) {
		countryHelper.post(new Runnable() {
			public void run() {
				// Only a body of exactly "200" counts as success. A null, empty or any other
				// reply, such as "500", shows the server-error toast.
				if (StringUtils.isEmpty(result)
						|| !result.equals(String.valueOf(200))) {
					Toast.makeText(activity,
							getString(R.string.regstate_server_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							activity,
							getString(R.string.registration_activated_with_link),
							Toast.LENGTH_SHORT).show();
				}
			}
		}, "handleSearchResponse");
	}

	private void bindViews(View v) {
		modeLabel = (TextView) v.findViewById(R.id.registration_mode);
		usernameField = (DefocusableEditText) v.findViewById(R.id.registration_user_login);
		passwordField = (DefocusableEditText) v.findViewById(R.id.registration_vippie_pass_value);
		loginButton = (LinearLayout) v.findViewById(R.id.registration_vippie_pass_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();

				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				// isInputValid marks each failing field with an error. For a numeric login an
				// empty password is accepted, because the first step only looks up the number.
				if (isInputValid()) {
					submitCredentials(username, password);
				}
			}
		});
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field with a number selects the country that checkNumberCountry
				// finds for it, so the dial code is set before submit. A non-empty username is
				// also checked so its error shows immediately.
				if (!hasFocus && isNumericLogin()) {
					selectCountryForNumber();
				}
				if (!hasFocus && !StringUtils.isEmpty(usernameField.getText().toString())) {
					isUsernameValid();
				}
			}
		});
		usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// In DEFAULT mode the password row is hidden, so Next on the username keyboard
				// submits at once instead of moving to a hidden field.
				if (actionId == EditorInfo.IME_ACTION_NEXT && (loginMode.getMode() == LoginMode.DEFAULT)) {
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					isPasswordValid();
				}
			}
		});
		addUsernameWatcher();
		// The label and hint are format strings filled with the app name; Html.fromHtml lets the
		// label carry markup.
		modeLabel.setText(Html.fromHtml(String.format(activity.getString(R.string.registration_have_id),activity.getString(R.string.app_name))));
		usernameField.setHint(String.format(
				activity.getString(R.string.registration_vippie_id_your),
				activity.getString(R.string.app_name)));
		passwordLostContainer = (LinearLayout) v
				.findViewById(R.id.registration_password_lost_container);
		forgotPasswordLink = (TextView) v.findViewById(R.id.registration_login_password_lost);
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.login_forgot_pass_link)));
				startActivity(intent);
			}
		});
		// The terms block from the base layout is not used for login; LoginMode.setMode keeps it
		// hidden in every mode.
		termsLayout.setVisibility(LinearLayout.GONE);
		setupPasswordEditor();
		helpIdIcon = (ImageView) v.findViewById(R.id.login_help_id);
		helpPassIcon = (ImageView) v.findViewById(R.id.login_help_pass);
		helpIdIcon.setOnClickListener(this);
		helpPassIcon.setOnClickListener(this);
		passwordRow = (TableRow) v.findViewById(R.id.login_password);
		countryCodeView = (TextView) v.findViewById(R.id.registration_country_code_value);
	}

	protected boolean isInputValid() {
		// Both validators run before the results are combined, so one press marks both fields.
		// isPasswordValid still marks an empty password for a numeric login, even though its
		// result is ignored.
		boolean validUsername = isUsernameValid();
		boolean validPassword = isPasswordValid() || isNumericLogin();
		if (!validPassword || !validUsername) {
			return false;
		}
		return true;
	}

	private boolean isPasswordValid() {
		String password = passwordField.getText().toString();
		if (StringUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.registration_cant_leave));
			return false;
		}
		return true;
	}

	private boolean isUsernameValid() {
		if (!isUsernameFormatValid()) {
			usernameField.setError(getString(R.string.registration_username_incorect));
			return false;
		}
		return true;
	}

	private boolean isUsernameFormatValid() {
		String username = usernameField.getText().toString();
		// The username is checked with RegistrationIdFragment.getPasswordErrorCode. Any result
		// other than usernameValidMsg fails unless the text counts as numeric.
		if (RegistrationIdFragment.getPasswordErrorCode(username) != UsernameValidator.usernameValidMsg && !isNumericLogin()) {
			return false;
		}
		return true;
	}

	private void addUsernameWatcher() {
		usernameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onUsernameChanged();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * Outside the password step, "alice" gives ALPHA_NUMERIC_HINT with the password row shown and
	 * the country hidden. "600100200" gives DEFAULT with the country code shown, and "" gives
	 * DEFAULT with the country hidden. In the password step only clearing the field resets to
	 * DEFAULT, so edits to the number keep the password row.
	 */
	private void onUsernameChanged() {
		String username = getUsername();
		if (!isPasswordStep()) {
			if (!isNumericLogin() && !StringUtils.isEmpty(username)) {
				loginMode.setCountryVisible(false);
				loginMode.setMode(LoginMode.ALPHA_NUMERIC_HINT);
			} else {
				loginMode.setCountryVisible(!StringUtils.isEmpty(username));
				loginMode.setMode(LoginMode.DEFAULT);
			}
		} else if (StringUtils.isEmpty(username)) {
			loginMode.setCountryVisible(false);
			loginMode.setMode(LoginMode.DEFAULT);
		}
	}

	private boolean isPasswordStep() {
		if(loginMode.getMode() == LoginMode.NEED_PASS_TO_AUTH){
			return true;
		} else {
			return false;
		}
	}

	private void submitCredentials(String vippieId, String password) {
		String country = getSelectedCountryCode();

		// First step for a number: any leading country code is stripped and the activation handler
		// looks the number up. Its reply may call onNeedPassword, which enters the password step.
		if (isNumericLogin() && !isPasswordStep()) {
			String login = NumberRegistrationFragment.stripCountryCode(vippieId, country);
			activationHandler.sendLoginAsync(login, country);
		} else {
			if (isNumericLogin()) {
				// In the password step the raw typed text follows the dial code. With a selected
				// code of "48", typing "600100200" sends "48600100200".
				vippieId = (country + vippieId);
			}
			registrationHandler.loginWithId(vippieId, password, country);
		}
	}

	private void setupPasswordEditor() {
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO) {
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});

	}

	// A login made of digits only is treated as a phone number.
	final boolean isNumericLogin() {
		// stripInvalidChars keeps only letters, digits, '.', '*' and '_', so "+48 600-100" becomes
		// "48600100" and counts as numeric, while "a.b" does not. An empty username fails \d+ and
		// is not numeric.
		String username = stripInvalidChars(getUsername());
		return username.matches("\\d+");
	}

	private String stripInvalidChars(String s) {
		return s.replaceAll("[^a-zA-Z0-9.*_]", "");
	}

	private void selectCountryForNumber() {
		String username = getUsername();
		CountryCodeResolver.Country country = checkNumberCountry(username);
		if (country != null) {
			// findCountryIndex turns the dial code into a spinner position; passing true animates
			// the selection.
			countrySpinner.setSelection(findCountryIndex(country.getDialCode()), true);
		}
	}

	private String getUsername() {
		String username = usernameField.getText().toString();
		return username;
	}

	public void restoreFromIntent(Intent intent) {
		String userId = intent.getStringExtra("user_id");
		String userPassword = intent.getStringExtra("user_password");
		// A spinner position supplied by the caller wins; without one, the country is taken from
		// the SIM.
		if (intent.hasExtra("country_position")) {
			int selectedCountryIndex = intent.getIntExtra("country_position", 0);
			countrySpinner.setSelection(selectedCountryIndex);
		} else {
			detectSimCountry();
		}
		// Missing or empty extras leave the fields as they are.
		if (!StringUtils.isEmpty(userId)) {
			usernameField.setText(userId);
		}
		if (!StringUtils.isEmpty(userPassword)) {
			passwordField.setText(userPassword);
		}
	}

	private void createRegistrationHandler() {
		RegistrationResultListener callback = createCallback();
		registrationHandler = new RegistrationHandler(activity, callback);
	}

	private RegistrationResultListener createCallback() {
		return new IdLoginCallback(IdLoginFragment.this);
	}

	private void initActivationHandler() {
		RegistrationListener listener = createActivationCallback();
		activationHandler = new unique.packagename.registration.activation.RegistrationHandler(activity, listener);
		// The activation handler is told which device is logging in, using the base class's
		// deviceName.
		activationHandler.setDeviceId(deviceName);
	}

	private RegistrationListener createActivationCallback() {
		return new IdLoginActivationCallback(IdLoginFragment.this);
	}

	@Override
	protected String getExistingAccountMessage() {
		return getString(R.string.registration_logged_in);
	}

	@Override
	protected void onCountrySelected(int position, String dialCode) {
		// The null check skips the update while countryCodeView is not yet bound.
		if (countryCodeView != null) {
			countryCodeView.setText("+" + dialCode);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.login_help_id) {
			RegistrationDialogs.createLoginVippieIdHintDialog(activity).show();
		} else if (id == R.id.login_help_pass) {
			RegistrationDialogs.createLoginPasswordHintDialog(activity).show();
		}
	}

	/**
	 * Holds the current login step and applies it to the views. Until enable is called, setMode
	 * does nothing and the mode stays DEFAULT, so the text restored in onCreateView cannot touch
	 * views early. countryVisible is only a pending flag that the next setMode applies.
	 */
	class LoginMode {
		private int mode = DEFAULT;
		public static final int DEFAULT = 1;
		public static final int ALPHA_NUMERIC_HINT = 2;
		public static final int NEED_PASS_TO_AUTH = 3;
		private boolean enabled = false;
		private boolean countryVisible = false;

		private LoginMode() {
		}

		public void enable() {
			enabled  = true;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			if(enabled) {
				this.mode = mode;
				// Applies the flag that the caller set with setCountryVisible just before this
				// call.
				updateCountryVisibility();
				switch (mode) {
				case DEFAULT:
					passwordRow.setVisibility(LinearLayout.GONE);
					termsLayout.setVisibility(LinearLayout.GONE);
					passwordLostContainer.setVisibility(LinearLayout.GONE);
					break;
				case ALPHA_NUMERIC_HINT:
					passwordRow.setVisibility(LinearLayout.VISIBLE);
					termsLayout.setVisibility(LinearLayout.GONE);
					passwordLostContainer.setVisibility(LinearLayout.VISIBLE);
					break;
				// Shows the same views as ALPHA_NUMERIC_HINT. It differs only in how
				// isPasswordStep, onUsernameChanged and submitCredentials treat it.
				case NEED_PASS_TO_AUTH:
					passwordRow.setVisibility(LinearLayout.VISIBLE);
					termsLayout.setVisibility(LinearLayout.GONE);
					passwordLostContainer.setVisibility(LinearLayout.VISIBLE);
					break;
				}
			}
		}

		private void updateCountryVisibility() {
			if(countryVisible) {
				countryCodeView.setVisibility(LinearLayout.VISIBLE);
			} else {
				countryCodeView.setVisibility(LinearLayout.GONE);
			}
		}

		public void setCountryVisible(boolean countryVisible) {
			// Has no visible effect until the next enabled setMode call.
			this.countryVisible = countryVisible;
		}

	}
}
