/*
 * Runs a two-step sign-up form for an account id. Step one asks for an email and offers a switch
 * to number-based sign-up; step two asks for login, password and confirmation, then submits them.
 * VisibilityToggler swaps which rows and buttons are visible, and it acts only after onCreateView
 * or onResume has enabled it and before onPause disables it. Each field checks itself silently
 * when it loses focus and sets an inline error. The register button runs the full check with
 * toasts and passes valid input to RegistrationHandler, which reports back through a
 * RegistrationResultListener whose UI work is posted through countryHelper.
 */
package unique.packagename.registration.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.registration.RegistrationDialogs;
import unique.packagename.registration.fragment.ModeSwitchListener;
import unique.packagename.registration.fragment.RegistrationActivity;
import unique.packagename.ui.dialog.DialogCallbacks;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.UsernameValidator;
import unique.packagename.widget.DefocusableEditText;

public class RegistrationIdFragment extends BaseRegistrationActivity implements View.OnClickListener {
    /**
     * Set in onAttach from the host activity. The use-number button calls toggleMode on it.
     */
    private ModeSwitchListener listener;
    private VisibilityToggler toggler = new VisibilityToggler();
    private DefocusableEditText loginField;
    private DefocusableEditText passwordField;
    private DefocusableEditText passwordConfirmField;
    private DefocusableEditText emailField;
    private LinearLayout vippieButton;
    /**
     * Created in initController once the views are bound. Only the register button uses it.
     */
    private RegistrationHandler controller;
    private TextView emailText;
    private TextView modeText;
    private LinearLayout nextButton;
    private LinearLayout backButton;
    private Button useNumberButton;
    private TableRow countryRow;
    private TableRow loginRow;
    private TableRow passwordRow;
    private TableRow passwordConfirmRow;
    private TableRow emailRow;

    private TextView orText;
    private ImageView helpIdIcon;
    private ImageView helpPasswordIcon;
    private ImageView helpPassConfIcon;
    private ImageView helpEmailIcon;

    @Override
    protected int getLayoutResId() {
        return R.layout.registration_activity_id_register;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // bindViews must run before showStep, because showStep dereferences the rows and buttons
        // it looks up.
        bindViews(view);
        initController(view);
        // The toggler starts disabled, so without this call showStep(1) would do nothing and the
        // initial layout would not be applied.
        toggler.enable();
        toggler.showStep(1);
        return view;
    }

    @Override
    public void onResume() {
        // Lets Next and Back change steps again after a pause. The visible step is left as it was.
        toggler.enable();
        super.onResume();
    }

    @Override
    public void onPause() {
        // While paused, every showStep call is ignored, including the update of the stored step.
        toggler.disable();
        super.onPause();
    }

    private void bindViews(View view) {
        modeText = (TextView) view.findViewById(R.id.registration_mode);
        emailText = (TextView) view.findViewById(R.id.registration_email);

        loginField = (DefocusableEditText) view.findViewById(R.id.registration_user_login);
        passwordField = (DefocusableEditText) view.findViewById(R.id.registration_vippie_pass_value);
        passwordConfirmField = (DefocusableEditText) view.findViewById(R.id.registration_vippie_pass_value_conf);
        emailField = (DefocusableEditText) view.findViewById(R.id.registration_vippie_email_value);
        vippieButton = (LinearLayout) view.findViewById(R.id.registration_vippie_button);
        vippieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // collectFormData(true) runs every check with toasts. Only a fully valid form
                // reaches the handler; otherwise the toast of the first failing field is the only
                // feedback.
                RegistrationFormData data = collectFormData(true);
                if (data.valid) {
                    controller.registerWithId(data.login, data.password, data.email);
                }
            }
        });

        nextButton = (LinearLayout) view.findViewById(R.id.registration_vippie_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dropping focus from the email field fires its focus-change listener, so the
                // inline error is set before the silent check below decides whether to advance.
                emailField.clearFocus();
                backButton.requestFocus();
                hideKeyboard();
                String email = emailField.getText().toString();
                // false means no toast here: a bad email keeps step one showing, with only the
                // inline error.
                if (validateEmail(email, false)) {
                    toggler.showStep(2);
                }
            }
        });

        backButton = (LinearLayout) view.findViewById(R.id.registration_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both password fields are cleared on the way back, so returning to step two
                // always means entering them again. The login text is kept.
                passwordField.setText("");
                passwordConfirmField.setText("");
                toggler.showStep(1);
            }
        });

        // The app name fills the format placeholder in both the login hint and the activation
        // text.
        loginField.setHint(String.format(activity.getString(R.string.registration_vippie_id_set), activity.getString(R.string.app_name)));
        emailText.setText(String.format(activity.getString(R.string.registration_activation_by_email), activity.getString(R.string.app_name)));
        bindEmailEditorAction();
        bindPasswordConfEditorAction();
        useNumberButton = (Button) view.findViewById(R.id.registration_use_number);
        useNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listener.toggleMode();
            }
        });

        countryRow = (TableRow) view.findViewById(R.id.registration_country_spiner_row);
        loginRow = (TableRow) view.findViewById(R.id.registration_user_login_row);
        passwordRow = (TableRow) view.findViewById(R.id.registration_vippie_pass_value_row);
        passwordConfirmRow = (TableRow) view.findViewById(R.id.registration_vippie_pass_value_conf_row);
        emailRow = (TableRow) view.findViewById(R.id.registration_vippie_email_value_row);
        orText = (TextView) view.findViewById(R.id.registration_or);

        helpIdIcon = (ImageView) view.findViewById(R.id.registration_help_id);
        helpPasswordIcon = (ImageView) view.findViewById(R.id.registration_help_password);
        helpPassConfIcon = (ImageView) view.findViewById(R.id.registration_help_pass_conf);
        helpEmailIcon = (ImageView) view.findViewById(R.id.registration_help_email);
        helpIdIcon.setOnClickListener(this);
        helpPasswordIcon.setOnClickListener(this);
        helpPassConfIcon.setOnClickListener(this);
        helpEmailIcon.setOnClickListener(this);

        // Registered last, once every field it reads has been found.
        setupFocusValidation();
    }

    private void setupFocusValidation() {
        loginField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only on focus loss. collectFormData(false) just snapshots the fields,
                // without validation or toasts.
                if (!hasFocus) {
                    boolean success;
                    int passwordErrorCode;
                    RegistrationFormData data = collectFormData(false);
                    // getPasswordErrorCode checks the login text through
                    // UsernameValidator.getUsernameError. The code it returns is a string resource
                    // id, and it equals usernameValidMsg when the login is acceptable.
                    passwordErrorCode = getPasswordErrorCode(data.login);
                    success = passwordErrorCode == UsernameValidator.usernameValidMsg;
                    if (!success) {
                        // The error code doubles as the message resource, which
                        // getFormattedMessage fills with the app name.
                        String msg = getFormattedMessage(passwordErrorCode);
                        loginField.setError(msg);
                    } else {
                        loginField.setError(null);
                    }
                }
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    RegistrationFormData data = collectFormData(false);
                    // validateLogin checks the password text here, with toasts turned off.
                    boolean passwordValid = validateLogin(data.password, false);
                    if (!passwordValid) {
                        passwordField.setError(getString(UsernameValidator.passwordBadMsg));
                    } else {
                        passwordField.setError(null);
                    }
                }
            }
        });
        passwordConfirmField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    RegistrationFormData data = collectFormData(false);
                    // Compares with the password field's current text. Editing the password later
                    // does not re-run this check until the confirmation field loses focus again.
                    boolean passwordsMatch = passwordsMatch(data.password, data.passwordConfirm);
                    if (!passwordsMatch) {
                        passwordConfirmField.setError(getString(UsernameValidator.passwordMismatchMsg));
                    } else {
                        passwordConfirmField.setError(null);
                    }
                }
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    RegistrationFormData data = collectFormData(false);
                    // Calls isEmailValid directly rather than validateEmail, so only the inline
                    // error is set and no toast appears.
                    boolean isEmailValid = isEmailValid(data.email);
                    if (!isEmailValid) {
                        emailField.setError(getString(EmailValidator.invalidEmailMsg));
                    } else {
                        emailField.setError(null);
                    }
                }
            }
        });
    }

    /**
     * Reads all four fields at once. With activate false, valid and validated stay false and the
     * result is only a snapshot. With true, isFormValid runs with toasts enabled and setValid
     * records the outcome.
     */
    private RegistrationFormData collectFormData(boolean activate) {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();
        String email = emailField.getText().toString();
        RegistrationFormData data = new RegistrationFormData(login, password, passwordConfirm, email);
        if (activate) {
            data.setValid(isFormValid(data, true));
        }
        return data;
    }

    private void bindEmailEditorAction() {
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO, DONE and SEND all act like tapping Next and consume the event. Any other
                // action id returns false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    nextButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void bindPasswordConfEditorAction() {
        passwordConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    // The same keyboard actions on the confirmation field submit the form through
                    // the register button.
                    vippieButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ModeSwitchListener fails here at attach time, not
            // later when the use-number button is tapped.
            listener = (ModeSwitchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
        }
    }

    /**
     * Holds the current step and gates every layout change on enabled. Step 1 shows country,
     * email, Next, the or text and the use-number button. Step 2 shows login, password,
     * confirmation, register, Back and terms. Any other step value is stored but changes no
     * visibility.
     */
    private class VisibilityToggler {
        private boolean enabled = false;
        private int step = 1;

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        public void showStep(int nextStep) {
            if (enabled) {
                step = nextStep;
                switch (step) {
                    case 1:
                        countryRow.setVisibility(View.VISIBLE);
                        loginRow.setVisibility(View.GONE);
                        passwordRow.setVisibility(View.GONE);
                        passwordConfirmRow.setVisibility(View.GONE);
                        emailRow.setVisibility(View.VISIBLE);
                        vippieButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.GONE);
                        orText.setVisibility(View.VISIBLE);
                        useNumberButton.setVisibility(View.VISIBLE);
                        // termsLayout belongs to the base class and is visible only on step 2,
                        // next to the register button.
                        termsLayout.setVisibility(View.GONE);
                        emailText.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        countryRow.setVisibility(View.GONE);
                        loginRow.setVisibility(View.VISIBLE);
                        passwordRow.setVisibility(View.VISIBLE);
                        passwordConfirmRow.setVisibility(View.VISIBLE);
                        emailRow.setVisibility(View.GONE);
                        vippieButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        orText.setVisibility(View.GONE);
                        useNumberButton.setVisibility(View.GONE);
                        termsLayout.setVisibility(View.VISIBLE);
                        emailText.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Snapshot of the four text fields. valid is meaningful only once validated is true, and only
     * setValid sets that flag.
     */
    private class RegistrationFormData {
        public final String login;
        public final String password;
        public final String passwordConfirm;
        public final String email;
        public boolean valid;
        public boolean validated;

        public RegistrationFormData(String login, String password, String passwordConfirm, String email) {
            this.login = login;
            this.password = password;
            this.passwordConfirm = passwordConfirm;
            this.email = email;
            valid = false;
            validated = false;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
            validated = true;
        }
    }

    /**
     * Checks run in the order login, password, confirmation, email, and stop at the first failure,
     * so at most one toast appears. Example: a good login with a rejected password shows only the
     * password toast, and the confirmation and email are never checked.
     */
    protected boolean isFormValid(RegistrationFormData data, boolean showNotifications) {
        return validatePassword(data.login, showNotifications)
                && validateLogin(data.password, showNotifications)
                && validatePasswordConfirm(data.password, data.passwordConfirm, showNotifications)
                && validateEmail(data.email, showNotifications);
    }

    private void showToast(String txt) {
        Toast.makeText(activity, txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false for an invalid email and shows a toast only when showNotifications is true.
     * Next calls it with false.
     */
    private boolean validateEmail(String emailStr, boolean showNotifications) {
        boolean isEmailValid = isEmailValid(emailStr);
        if (!isEmailValid) {
            if (showNotifications) {
                showToast(getString(EmailValidator.invalidEmailMsg));
            }
            return false;
        }
        return true;
    }

    private boolean isEmailValid(String emailStr) {
        return EmailValidator.isValid(emailStr);
    }

    /**
     * Receives the password text and checks it with UsernameValidator.isValidPassword. Both the
     * submit path and the password field's focus check use it.
     */
    private boolean validateLogin(String password, boolean showNotifications) {
        if (!UsernameValidator.isValidPassword(password)) {
            if (showNotifications) {
                showToast(getString(UsernameValidator.passwordBadMsg));
            }
            return false;
        }
        return true;
    }

    private boolean validatePasswordConfirm(String password, String passwordConfirm, boolean showNotifications) {
        boolean passwordsMatch = passwordsMatch(password, passwordConfirm);
        if (!passwordsMatch) {
            if (showNotifications) {
                showToast(getString((UsernameValidator.passwordMismatchMsg)));
            }
            return false;
        }
        return true;
    }

    /**
     * Exact, case-sensitive comparison. Two empty fields match, so an empty password is left for
     * validateLogin to reject or accept.
     */
    private boolean passwordsMatch(String password, String passwordConfirm) {
        return password.equals(passwordConfirm);
    }

    /**
     * Receives the user name. Success means the code equals usernameValidMsg; any other code
     * becomes a formatted toast when showNotifications is true.
     */
    private boolean validatePassword(String userName, boolean showNotifications) {
        int errorCode = getPasswordErrorCode(userName);
        boolean success = errorCode == UsernameValidator.usernameValidMsg;
        if (!success) {
            if (showNotifications) {
                showToast(getFormattedMessage(errorCode));
            }
            return false;
        }
        return true;
    }

    /**
     * Static pass-through that returns UsernameValidator's error code for the given user name.
     */
    public static int getPasswordErrorCode(String userName) {
        return UsernameValidator.getUsernameError(userName);
    }

    /**
     * Passes the id, the password and the country spinner's selected position as extras. Both
     * callers pass false, so the host activity is not finished.
     */
    protected void launchRegistrationActivity(final String vippieId, final String password, boolean closeActivity) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.putExtra("user_id", vippieId);
        intent.putExtra("user_password", password);
        intent.putExtra("country_position", countrySpinner.getSelectedItemPosition());
        startActivity(intent);
        if (closeActivity) {
            activity.finish();
        }
    }

    private void initController(View rootView) {
        RegistrationResultListener callbacks = createCallbacks();
        // Binds the handler to the host activity and to the callbacks built by createCallbacks.
        controller = new RegistrationHandler(activity, callbacks);
    }

    private RegistrationResultListener createCallbacks() {
        return new RegistrationResultListener() {
            // Shared by onStart and onEnd. onStart replaces it with a newly shown dialog. onEnd
            // cancels it only if it is still showing, then clears it, so an onEnd with no prior
            // onStart does nothing harmful.
            private ProgressDialog progressDialog;

            @Override
            public void onConnectionError() {
                // Each callback's UI work is wrapped in a Runnable and posted through
                // countryHelper with a label naming the callback, rather than run inline.
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }, "onConnectionError");
            }

            @Override
            public void onServerInternalError() {

            }

            @Override
            public void onTooManyDevices() {

            }

            @Override
            public void onBadlyDeactivatedAccount() {

            }

            @Override
            public void onAccount(String login, String password, String vippieId, String exchangeLogin) {
                // Forwards to the base class's showActivatedAccount, with an empty string as the
                // final argument.
                showActivatedAccount(login, password, vippieId, exchangeLogin, "");
            }

            @Override
            public void onNotActivated() {

            }

            @Override
            public void onWaitingForActivation(final String vippieId, final String password) {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        // A pending email activation opens a dialog whose button and cancel action
                        // both continue to RegistrationActivity with these credentials.
                        showActivationDialog(vippieId, password);
                    }
                }, "onWaitingForActivation");
            }

            @Override
            public void onWrongUserPass() {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG).show();
                    }
                }, "onWrongUserPass");
            }

            @Override
            public void onUsedVippieId(String tn) {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        // The app name fills the message's format argument.
                        String txt = getString(R.string.registration_used_vippie_id, getString(R.string.app_name));
                        Toast.makeText(activity, txt, Toast.LENGTH_LONG).show();
                    }
                }, "onUsedVippieId");
            }

            @Override
            public void onUsedEmail(String email) {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getText(R.string.registration_used_email), Toast.LENGTH_LONG).show();
                    }
                }, "onUsedEmail");
            }

            @Override
            public void onWrongEmail(String email) {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG).show();
                    }
                }, "onWrongEmail");
            }

            @Override
            public void onUnknownError() {

            }

            @Override
            public void onEnd() {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((progressDialog != null) && (progressDialog.isShowing())) {
                            progressDialog.cancel();
                        }
                        progressDialog = null;
                    }
                }, "onEnd");
            }

            @Override
            public void onStart() {
                countryHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(activity, getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));
                    }
                }, "onStart");
            }

        };
    }

    @Override
    protected String getActivatedAccountMessage() {
        return getString(R.string.registration_logged_in);
    }

    protected void showActivationDialog(final String vippieId, final String password) {
        // The button launches RegistrationActivity and then dismisses the dialog. The cancel
        // listener below launches it too, so cancelling the dialog continues the same way.
        RegistrationDialog dialog = RegistrationDialogs.createActivationByEmailDialog(activity, new DialogCallbacks.ButtonCallback() {
            @Override
            public void onClick(RegistrationDialog dialog, Object... data) {
                launchRegistrationActivity(vippieId, password, false);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                launchRegistrationActivity(vippieId, password, false);
            }

        });
        // show is used for every RegistrationDialog here.
        dialog.show();
    }

    /**
     * The country choice is not acted on here. The spinner position is read only when
     * RegistrationActivity is launched.
     */
    @Override
    protected void onCountrySelected(int position, String rvc) {
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.registration_help_id) {
            RegistrationDialogs.createVippieIdHintDialog(activity).show();
        } else if (viewId == R.id.registration_help_password) {
            RegistrationDialogs.createRegisterPasswordHintDialog(activity).show();
        } else if (viewId == R.id.registration_help_pass_conf) {
            RegistrationDialogs.createRegisterPasswordHintDialog(activity).show();
        } else if (viewId == R.id.registration_help_email) {
            RegistrationDialogs.createRegisterMailHintDialog(activity).show();
        }
    }

    /**
     * Passes the app name as both format arguments of the resource id, so a message can refer to
     * it in either position.
     */
    protected String getFormattedMessage(int id) {
        String appName = getString(R.string.app_name);
        return getString(id, appName, appName);
    }

}
