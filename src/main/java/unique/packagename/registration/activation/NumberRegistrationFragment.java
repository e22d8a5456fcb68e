/*
 * Drives registering, or updating, an account by phone number in two phases. First the user enters
 * a number, confirms it in a dialog and the RegistrationHandler is asked to start registration;
 * then a code is typed or picked up from SMS and sent back for validation. Handler results return
 * through RegistrationCallbacks, which call into this fragment and move StepStateController
 * between numbered steps that show or hide the number entry, code entry, countdown and
 * email-alternative views. The controller only acts between onCreateView/onResume and onPause, the
 * same window in which the SMS receivers are registered.
 */
package unique.packagename.registration.activation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.activation.SmsActivationCodeReader;
import unique.packagename.activation.SmsActivationReceiver;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.registration.CountryCodeResolver.Country;
import unique.packagename.registration.PasswordGenerator;
import unique.packagename.registration.RegistrationDialogs;
import unique.packagename.registration.fragment.ModeSwitchListener;
import unique.packagename.sip.PhoneNumberFormatter;
import unique.packagename.ui.dialog.DialogCallbacks.ButtonCallback;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.widget.DefocusableEditText;

import com.jalvatra.util.LogFacade;

public class NumberRegistrationFragment extends BaseRegistrationActivity implements View.OnClickListener {

    /**
     * Created in onCreateView with RegistrationCallbacks bound to this fragment; every number,
     * code and feedback request goes through it.
     */
    private RegistrationHandler activationManager;
    // Country codes that are not stripped from the start of an entered number
    private static List<String> specialCountryCodes = Arrays.asList("7", "47", "39");
    /**
     * Listens for the app's activation broadcast; a new instance is registered on each resume and
     * released on pause.
     */
    private SmsCodeReceiver smsReceiver;
    /**
     * Searches the SMS inbox in onResume; it is created at the end of onCreateView, so it exists
     * before the first onResume.
     */
    private SmsActivationCodeReader activationHelper;
    private LinearLayout registerButton;
    private LinearLayout sendCodeButton;
    private LinearLayout backButton;

    private TextView codeSentText;
    private TextView neverGetText;
    private TextView countdownText;

    private DefocusableEditText phoneNumberField;
    private DefocusableEditText verificationCodeField;
    private TextView countryCodeText;

    /**
     * Package-visible so RegistrationCallbacks can switch steps.
     */
    StepStateController stepController = new StepStateController();
    private TableRow verificationCodeSection;

    private CodeCountdownTimer countdownTimer;
    /**
     * Set by RegistrationCallbacks.onCallbackUsed; once true, tapping the never-got text opens the
     * feedback dialog instead of offering another code request.
     */
    boolean callbackUsed = false;
    /**
     * True when the launching intent's action is action_update_phone_number or a subclass
     * overrides isUpdateMode; it hides the email alternative and is forwarded to every
     * startRegistration and sendStep2 call.
     */
    private boolean updatePhoneMode = false;
    private TextView modeText;
    private Button useEmailButton;
    private SmsActivationReceiver smsBroadcastReceiver;
    private ModeSwitchListener fragmentListener;
    private ViewGroup container;
    private ImageButton helpNumberButton;
    private ImageButton helpCodeButton;
    private TextView orText;
    private TextView createInfoText;

    @Override
    protected int getLayoutResId() {
        return R.layout.registration_activity_number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.container = container;
        // Keeps the keyboard closed on entry and pans rather than resizes the layout when it
        // opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        LogFacade.debug("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + deviceName);
        Intent intent = activity.getIntent();
        updatePhoneMode = "action_update_phone_number".equals(intent.getAction()) || isUpdateMode();
        initActivationManager();
        // Views must be bound before fillPhoneNumber, the listeners and the first setStep, which
        // all dereference them.
        bindViews(v);
        fillPhoneNumber();

        setupListeners();
        // setStep is ignored while the controller is disabled, so enable must come first.
        stepController.enable();
        stepController.setStep(StepStateController.FIRST_STEP);
        setupEditorActions();
        activationHelper = new SmsActivationCodeReader(activity);
        return v;
    }

    /**
     * Subclasses return true to force update-number mode whatever the intent action is.
     */
    protected boolean isUpdateMode() {
        return false;
    }

    private void setupEditorActions() {
        // The keyboard's Next action on the number field acts as a tap on the register button;
        // returning true marks the action as handled.
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    registerButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // Go on the code field submits the code through the send button's listener.
        verificationCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    sendCodeButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enabled here because onPause disables it; step changes requested while paused change
        // neither the step nor the views.
        stepController.enable();
        clearState();
        // The SMS-sent lookup key is country code followed by local number, e.g. 48 and 612345678
        // give 48612345678; the inbox is read only if the handler reports an SMS for that key.
        if (activationManager.isSmsSent(getSelectedCountryCode() + getFullPhoneNumber()))
            fillCodeFromSms();
        // Paired with unregisterSmsReceivers in onPause.
        registerSmsReceivers();
        applyUpdateMode();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ModeSwitchListener, whose toggleMode the use-email button
            // calls; any other host fails here with a ClassCastException at attach time.
            fragmentListener = (ModeSwitchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnRegistrationBtnListener");
        }
    }

    /**
     * Called from onResume and at the end of every setStep, because steps 1, 3 and 8 make the
     * email option visible again.
     */
    private void applyUpdateMode() {
        if (updatePhoneMode) {
            hideOptionalViews();
        }
    }

    private void clearState() {
    }

    private void hideOptionalViews() {
        orText.setVisibility(View.GONE);
        useEmailButton.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening and freezes the step controller before commitAndReset, so step changes
        // arriving while paused are ignored.
        unregisterSmsReceivers();
        stepController.disable();
        activationManager.commitAndReset();
    }


    private void setupListeners() {
        setupRegisterListener();
        setupSendCodeListener();
        setupNeverGetListener();
        setupBackListener();
        setupUseEmailListener();
        setupHelpListeners();
    }

    private void setupHelpListeners() {
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        };
        // Both help buttons go to this fragment's onClick, which tells them apart by view id.
        helpCodeButton.setOnClickListener(this);
        helpNumberButton.setOnClickListener(this);
    }

    private void setupUseEmailListener() {
        useEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentListener.toggleMode();
            }
        });
    }

    private void setupBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to number entry; FIRST_STEP also cancels any running countdown.
                stepController.setStep(StepStateController.FIRST_STEP);
            }
        });
    }

    private void setupRegisterListener() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Runs before validation so that, when checkNumberCountry recognises a country in
                // the typed text, the spinner and field are updated first and the length check
                // sees the new country.
                restoreSavedNumber();
                phoneNumberField.clearFocus();
                if (isPhoneNumberLengthValid()) {
                    showConfirmDialog();
                } else {
                    showWrongNumberError();
                }
            }
        });
    }

    /**
     * If checkNumberCountry finds a country for the entered text, selects it in the spinner and
     * replaces the field with PhoneNumberFormatter's local form of the number; otherwise both stay
     * unchanged.
     */
    private void restoreSavedNumber() {
        Country country = checkNumberCountry(getEnteredNumber());
        if (country != null) {
            selectedCountryIndex = findCountryIndex(country.getDialCode());
            countrySpinner.setSelection(selectedCountryIndex, true);
            phoneNumberField.setText(PhoneNumberFormatter.normalizeLocalNumber(getEnteredNumber(), String.valueOf(country.getCountryCode())));
        }
    }

    protected void showWrongNumberError() {
        phoneNumberField.setError(getString(R.string.registration_wrong_number_length));
    }

    /**
     * Checks the stripped local part, not the raw text, for 5 to 15 characters inclusive; e.g.
     * 0612345678 with country 48 becomes 612345678 (9) and passes, while 1234 or a 16-digit value
     * fails.
     */
    private boolean isPhoneNumberLengthValid() {
        String number = getFullPhoneNumber();
        if (number.length() < 5 || number.length() > 15)
            return false;
        return true;
    }

    private void setupSendCodeListener() {
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = NumberRegistrationFragment.this.verificationCodeField.getText().toString();
                // Codes rejected by PasswordGenerator.isValidPin only set a field error; valid
                // ones switch to the validating step, which disables the send button until a
                // callback moves the step on.
                if (PasswordGenerator.isValidPin(code)) {
                    stepController.setStep(StepStateController.STEP_VALIDATING_CODE);
                    activationManager.sendStep2(getFullPhoneNumber(), getSelectedCountryCode(), code, updatePhoneMode);
                } else
                    verificationCodeField.setError(getText(R.string.registration_invalid_verification_code));
            }
        });
    }

    private void setupNeverGetListener() {
        neverGetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callbackUsed picks the dialog: the code-request offer before the handler reports
                // the callback as used, the feedback dialog after.
                if (!callbackUsed)
                    requestSmsCode();
                else
                    NumberRegistrationFragment.this.showNoCodeDialog();
            }
        });
    }

    private void fillPhoneNumber() {
        String number = readDevicePhoneNumber();
        phoneNumberField.setText(number);
    }

    /**
     * Pre-fills from the SIM: returns empty when the line number is null or the SIM country ISO is
     * empty; otherwise drops every '+' and a leading dial code, e.g. +48612345678 gives 612345678
     * when findCountryCode returns 48 for the SIM's ISO code.
     */
    private String readDevicePhoneNumber() {
        TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tManager.getLine1Number();
        String countryCode = tManager.getSimCountryIso();
        String codeNumber = findCountryCode(countryCode);
        LogFacade.error("Obtained phone number is: " + number);
        if (number == null || "".equals(countryCode))
            return "";
        String strippedNumber = number.replace("+", "");
        // The startsWith check guards replaceFirst, so only a leading copy of the code is removed.
        if (strippedNumber.startsWith(codeNumber))
            strippedNumber = strippedNumber.replaceFirst(codeNumber, "");
        LogFacade.debug("RegistrationActivity setting number as: " + strippedNumber);
        return strippedNumber;
    }

    private void bindViews(View v) {
        modeText = (TextView) v.findViewById(R.id.registration_mode);
        phoneNumberField = (DefocusableEditText) v.findViewById(R.id.registration_phone_number_value);
        verificationCodeField = (DefocusableEditText) v.findViewById(R.id.verification_code_value);
        countryCodeText = (TextView) v.findViewById(R.id.registration_country_code_value);
        registerButton = (LinearLayout) v.findViewById(R.id.registration_register_button);
        sendCodeButton = (LinearLayout) v.findViewById(R.id.registration_send_code_button);
        backButton = (LinearLayout) v.findViewById(R.id.registration_back_button);
        verificationCodeSection = (TableRow) v.findViewById(R.id.verification_code_section);
        codeSentText = (TextView) v.findViewById(R.id.registration_code_sent);
        neverGetText = (TextView) v.findViewById(R.id.registration_never_get);
        countdownText = (TextView) v.findViewById(R.id.registration_countdown);
        useEmailButton = (Button) v.findViewById(R.id.registration_use_email);
        helpNumberButton = (ImageButton) v.findViewById(R.id.registration_help_number);
        helpCodeButton = (ImageButton) v.findViewById(R.id.registration_help_code);
        orText = (TextView) v.findViewById(R.id.registration_or);
        createInfoText = (TextView) v.findViewById(R.id.registration_create_info);
    }

    /**
     * Creates the handler with callbacks bound to this fragment and passes it deviceName.
     */
    private void initActivationManager() {
        RegistrationListener callbacks = createCallbacks();
        activationManager = new RegistrationHandler(activity, callbacks);
        activationManager.setDeviceId(deviceName);
    }

    private RegistrationListener createCallbacks() {
        return new RegistrationCallbacks(this);
    }

    private String getEnteredNumber() {
        return phoneNumberField.getText().toString();
    }

    /**
     * Local part as sent to the handler; it is recomputed from the current field text and selected
     * country on each call, never cached.
     */
    protected final String getFullPhoneNumber() {
        return stripCountryCode(getEnteredNumber(), getSelectedCountryCode());
    }

    /**
     * Normalises the number, then removes a leading copy of the country code unless the code is in
     * specialCountryCodes. E.g. 0048 612 345 678 with 48 gives digits 0048612345678, then
     * 48612345678, then 612345678; with 7, +7 916 123 45 67 becomes 79161234567 and is kept whole
     * because 7 is special.
     */
    public static String stripCountryCode(String number, String countryCode) {
        number = normalizeNumber(number, countryCode);
        if (number.startsWith(countryCode) && !isSpecialCountryCode(countryCode)) {
            return number.replaceFirst(countryCode, "");
        }
        return number;
    }

    // Drops international prefixes, or replaces a leading trunk zero with the country code
    private static String normalizeNumber(String number, String countryCode) {
        // Every non-digit character is removed first, so the prefix checks below see digits only.
        number = number.replaceAll("\\D", "");
        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("011")) {
            number = number.substring(3);
        } else if (number.startsWith("0")) {
            number = countryCode + number.substring(1);
        }

        return number;
    }

    /**
     * Exact string match, so 7 matches only 7 and not 77.
     */
    public static boolean isSpecialCountryCode(String countryCode) {
        for (String code : specialCountryCodes) {
            if (code.equals(countryCode))
                return true;
        }
        return false;
    }

    /**
     * Shows the number as +code local for confirmation; registration starts only from the dialog's
     * confirm callback, via requestCallCode.
     */
    protected void showConfirmDialog() {
        String fullNumber = formatFullNumber();
        RegistrationDialogs.createSmsAskDialog(activity,
                fullNumber, new ButtonCallback() {
                    @Override
                    public void onClick(RegistrationDialog dialog, Object... params) {
                        requestCallCode();
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * E.g. country 48 and field text 0612345678 give +48 612345678.
     */
    public String formatFullNumber() {
        String localNumber = getFullPhoneNumber();
        String countryCode = getSelectedCountryCode();

        StringBuilder fullNumber = new StringBuilder();
        fullNumber.append("+");
        fullNumber.append(countryCode);
        fullNumber.append(" ");
        fullNumber.append(localNumber);
        return fullNumber.toString();
    }

    /**
     * Starts registration with the argument -1; the result arrives through RegistrationCallbacks,
     * e.g. onSmsState or onSmsPending moving to step 2.
     */
    protected final void requestCallCode() {
        this.activationManager.startRegistration(this.getFullPhoneNumber(), this.getSelectedCountryCode(), "-1", updatePhoneMode);
    }

    /**
     * Reached from the never-got text and from several RegistrationCallbacks errors; it only asks
     * for confirmation, and requestVoiceCode sends the request, with argument -2, if the user
     * confirms.
     */
    protected void requestSmsCode() {
        String fullNumber = formatFullNumber();
        RegistrationDialogs.createCallbackAskDialog(activity,
                fullNumber, new ButtonCallback() {
                    @Override
                    public void onClick(RegistrationDialog dialog, Object... params) {
                        requestVoiceCode();
                        dialog.cancel();
                    }
                }).show();
    }

    protected final void requestVoiceCode() {
        this.activationManager.startRegistration(this.getFullPhoneNumber(), this.getSelectedCountryCode(), "-2", updatePhoneMode);
    }

    /**
     * Package-visible for RegistrationCallbacks.onCallbackUsed; relies on the dialog passing the
     * user's message as a String in params[0].
     */
    final void showNoCodeDialog() {
        RegistrationDialogs.createNoCodeDialog(activity, new ButtonCallback() {
            @Override
            public void onClick(RegistrationDialog dialog, Object... params) {
                String message = (String) params[0];
                submitCallbackCode(message);
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Sends the message with the number in code-plus-local form (e.g. 48612345678) and deviceName;
     * the outcome comes back through onFeedbackSent.
     */
    private void submitCallbackCode(String message) {
        String localNumber = getFullPhoneNumber();
        String countryCode = getSelectedCountryCode();
        String deviceToken = deviceName;

        RegistrationHandler validator = activationManager;
        String prefixedNumber = countryCode + localNumber;
        validator.sendFeedback(prefixedNumber, deviceToken, message);
    }

    /**
     * Opened by the code help button; the dialog's button sends a support email.
     */
    private void showHelpDialog() {
        RegistrationDialogs.createNumberHelpDialog(activity, new ButtonCallback() {
            @Override
            public void onClick(RegistrationDialog dialog, Object... params) {
                sendSupportEmail();
            }
        }).show();
    }

    private void fillCodeFromSms() {
        String code = activationHelper.readCodeFromInbox();
        // Null means no code was found in the inbox, and the field is left as it is.
        if (code != null) {
            verificationCodeField.setText(code);
            Toast.makeText(activity, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-empty code from the activation broadcast fills the field and stops the countdown,
     * which through cancelCountdown switches to step 3.
     */
    class SmsCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(SmsActivationReceiver.activationCodeExtra);
            if (code != null && !"".equals(code)) {
                verificationCodeField.setText(code);
                stopCountdown();
                Toast.makeText(activity, getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registers SmsCodeReceiver for the activation action and an SmsActivationReceiver for
     * incoming SMS with filter priority 4; any exception is only logged, and the code can still be
     * typed by hand.
     */
    private void registerSmsReceivers() {
        try {
            IntentFilter smsIntentFilter = new IntentFilter(SmsActivationReceiver.activationAction);
            smsReceiver = new SmsCodeReceiver();
            activity.registerReceiver(smsReceiver, smsIntentFilter);

            smsBroadcastReceiver = new SmsActivationReceiver();
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.setPriority(4);
            activity.registerReceiver(smsBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            LogFacade.warning("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    /**
     * Clears both references after unregistering; an exception, such as from a receiver that was
     * never registered, is logged and ignored.
     */
    private void unregisterSmsReceivers() {
        try {
            activity.unregisterReceiver(smsReceiver);

            activity.unregisterReceiver(smsBroadcastReceiver);
            smsBroadcastReceiver = null;
            smsReceiver = null;
        } catch (Exception e) {
            LogFacade.warning("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    /**
     * Started by step 7 (set from onCallbackStarted); shows the remaining time each second and
     * moves to step 3 on finish or on cancelCountdown.
     */
    private class CodeCountdownTimer extends CountDownTimer {

        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Also switches to step 3; FIRST_STEP calls plain cancel instead, which changes no step.
         */
        public void cancelCountdown() {
            cancel();
            stepController.setStep(3);
        }

        @Override
        public void onFinish() {
            stepController.setStep(3);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds rounded down, e.g. 65400 ms shows 01:05.
            countdownText.setText(formatTime((int) (millisUntilFinished / 1000)));
        }

        /**
         * Under 60 seconds gives 00:ss with a zero pad, e.g. 7 gives 00:07; otherwise minutes are
         * zero-padded below 10, e.g. 125 gives 02:05 and 120 gives 02:00.
         */
        private String formatTime(int seconds) {
            String time = "0:00";

            if (seconds < 60) {
                if (seconds < 10) {
                    time = "00:0" + seconds;
                } else {
                    time = "00:" + seconds;
                }
            } else {
                Integer mins = (seconds / 60);
                if (mins < 10) {
                    time = "0" + mins + ":";
                } else {
                    time = mins + ":";
                }

                Integer secs = (seconds % 60);
                if (secs < 10) {
                    time = time + "0" + secs;
                } else {
                    time = time + secs;
                }
            }
            return time;
        }

    }

    protected void startCountdown() {
        // 120 seconds, ticking every second.
        countdownTimer = new CodeCountdownTimer(120 * 1000, 1000);
        countdownTimer.start();
    }

    protected void stopCountdown() {
        // Null until step 7 first runs; a timer that has already finished stays non-null, so
        // stopping it still moves to step 3.
        if (countdownTimer != null) {
            try {
                countdownTimer.cancelCountdown();
            } catch (Exception e) {
                LogFacade.warning("RegistrationActivityStepTwo error finish counter: " + e);
            }
        }
    }

    /**
     * Holds the current step number and shows or hides the fragment's views for it: steps 1 and 8
     * show number entry, while 2, 3, 7 and 9 show code entry with different hints, countdown and
     * email options. Every setStep is ignored while disabled.
     */
    class StepStateController {
        public static final int FIRST_STEP = 1;
        private static final int STEP_VALIDATING_CODE = 9;

        private boolean enabled = false;
        private int step = FIRST_STEP;

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        public void setStep(int step) {
            if (!enabled)
                return;

            this.step = step;
            switch (step) {
                // Number entry; the running timer gets a plain cancel rather than stopCountdown,
                // so no switch to step 3 happens.
                case
                        FIRST_STEP:
                    if (countdownTimer != null)
                        countdownTimer.cancel();
                    applyModeUi(true);
                    registerButton.setVisibility(View.VISIBLE);
                    verificationCodeSection.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.GONE);
                    codeSentText.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.GONE);
                    neverGetText.setVisibility(View.GONE);
                    createInfoText.setVisibility(View.VISIBLE);
                    orText.setVisibility(View.VISIBLE);
                    useEmailButton.setVisibility(View.VISIBLE);
                    break;
                // Code entry after a request: code-sent text and terms shown. If a timer exists,
                // stopCountdown first re-enters setStep(3), and the assignments below then
                // override the views that call set.
                case
                        2:
                    stopCountdown();
                    applyModeUi(false);/* Input code section */
                    verificationCodeSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(true);
                    codeSentText.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);/* Send number button */
                    registerButton.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.VISIBLE);
                    neverGetText.setVisibility(View.VISIBLE);
                    createInfoText.setVisibility(View.GONE);
                    orText.setVisibility(View.GONE);
                    useEmailButton.setVisibility(View.GONE);
                    break;
                // Code entry after the countdown ends or is cancelled: the email alternative
                // reappears, and the code-sent text and terms are hidden.
                case
                        3:
                    applyModeUi(false);/* Input code section */
                    verificationCodeSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(true);
                    codeSentText.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);/* Send number button */
                    registerButton.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.GONE);
                    neverGetText.setVisibility(View.VISIBLE);
                    createInfoText.setVisibility(View.GONE);
                    orText.setVisibility(View.VISIBLE);
                    useEmailButton.setVisibility(View.VISIBLE);
                    break;
                // Code entry with a visible countdown; a new 120-second timer starts each time
                // this step is set.
                case
                        7:
                    applyModeUi(false);/* Input code section */
                    verificationCodeSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(true);
                    codeSentText.setVisibility(View.GONE);
                    countdownText.setVisibility(View.VISIBLE);/* Send number button */
                    registerButton.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.VISIBLE);
                    neverGetText.setVisibility(View.GONE);
                    createInfoText.setVisibility(View.GONE);
                    orText.setVisibility(View.GONE);
                    useEmailButton.setVisibility(View.GONE);
                    startCountdown();
                    break;
                // Number entry like FIRST_STEP but with the create-account info hidden; any
                // countdown is stopped.
                case
                        8:
                    stopCountdown();
                    applyModeUi(true);
                    registerButton.setVisibility(View.VISIBLE);
                    verificationCodeSection.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.GONE);
                    codeSentText.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.GONE);
                    neverGetText.setVisibility(View.GONE);
                    createInfoText.setVisibility(View.GONE);
                    orText.setVisibility(View.VISIBLE);
                    useEmailButton.setVisibility(View.VISIBLE);
                    break;
                // Waiting for the code check started by the send button: send stays disabled until
                // step 2 (from onAccountActivationError) re-enables it.
                case
                        STEP_VALIDATING_CODE:
                    stopCountdown();
                    applyModeUi(false);/* Input code section */
                    verificationCodeSection.setVisibility(View.VISIBLE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    sendCodeButton.setEnabled(false);
                    codeSentText.setVisibility(View.GONE);
                    countdownText.setVisibility(View.GONE);/* Send number button */
                    registerButton.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.VISIBLE);
                    neverGetText.setVisibility(View.VISIBLE);
                    createInfoText.setVisibility(View.GONE);
                    orText.setVisibility(View.GONE);
                    useEmailButton.setVisibility(View.GONE);
                    break;
            }
            // Reapplied after each step because several steps make the email option visible again.
            applyUpdateMode();
        }

        /**
         * true enables the number field and spinner, shows the number-mode title and hides back;
         * false greys the number, switches to the plain background and shows the back button for
         * code entry.
         */
        private void applyModeUi(boolean numberMode) {
            phoneNumberField.setEnabled(numberMode);
            setFieldBackground(phoneNumberField, numberMode);
            setFieldBackground(countryCodeText, numberMode);
            if (numberMode) {
                countrySpinner.setEnabled(numberMode);
                modeText.setText(Html.fromHtml(activity.getString(R.string.registration_use_number)));
                backButton.setVisibility(View.GONE);
                phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number));
            } else {
                countrySpinner.setEnabled(numberMode);
                modeText.setText(Html.fromHtml(activity.getString(R.string.registration_enter_activation_code)));
                backButton.setVisibility(View.VISIBLE);
                phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number_disabled));
            }
        }

        private void setFieldBackground(TextView view, boolean enabled) {
            if (enabled)
                view.setBackgroundResource(R.drawable.textfield_default_pink);
            else
                view.setBackgroundResource(R.drawable.textfield_default_holo_light);
        }
    }

    /**
     * Only updates the +code label; the code itself is read through getSelectedCountryCode when
     * needed.
     */
    @Override
    protected void onCountrySelected(int position, String countryCode) {
        countryCodeText.setText("+" + countryCode);
    }

    /**
     * Number help shows a hint dialog, code help opens the support-email dialog, and other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registration_help_number:
                RegistrationDialogs.createNumberHintDialog(activity).show();
                break;
            case R.id.registration_help_code:
                showHelpDialog();
                break;
        }
    }
}
