/*
 * Receives RegistrationHandler results for NumberRegistrationFragment and turns each into a toast,
 * a dialog, a step change or an account screen on that fragment. Most handlers wrap their work in
 * a Runnable passed to fragment.countryHelper.post with a label naming the event; onCallbackUsed
 * acts directly, and onNeedPassword, onServerInternalError and onUnknownError do nothing. Step
 * numbers given to stepController match the cases in StepStateController, and any step change is
 * dropped while the fragment is paused.
 */
package unique.packagename.registration.activation;

import android.widget.Toast;

import unique.packagename.R;

class RegistrationCallbacks implements RegistrationListener {
    /**
     * Reads and changes package-visible fragment members directly, such as stepController,
     * callbackUsed and requestSmsCode.
     */
    final NumberRegistrationFragment fragment;

    RegistrationCallbacks(NumberRegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNeedPassword() {

    }

    /**
     * Joins country code and number with fragment.concat and passes them, with an empty fourth
     * argument, to showExistingAccount; onAccountActivated does the same with
     * showActivatedAccount.
     */
    @Override
    public void onAccountAlreadyExists(final String login, final String password, final String countryCode, final String rawNumber) {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                String fullNumber = fragment.concat(countryCode, rawNumber);
                fragment.showExistingAccount(login, password, countryCode, "", fullNumber);
            }
        }, "onAccountAlreadyExists");
    }

    @Override
    public void onBadlyDeactivatedAccount() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        }, "onBadlyDeactivatedAccount");
    }

    @Override
    public void onApiErrorSmsSentError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
            }
        }, "onApiErrorSmsSentError");

    }

    @Override
    public void onWrongNumberSmsSentError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
            }
        }, "onWrongNumberSmsSentError");
    }

    /**
     * A blacklisted-number error goes straight to the confirmation dialog that offers the request
     * with argument -2.
     */
    @Override
    public void onBlacklistedNumberSmsSentError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                fragment.requestSmsCode();
            }
        }, "onBlacklistedNumberSmsSentError");
    }

    @Override
    public void onConnectionError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onServerInternalError() {
    }

    @Override
    public void onUnknownError() {
    }

    /**
     * Shows the limit message, then offers the same alternative request dialog.
     */
    @Override
    public void onTooManySmsRequests() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
                fragment.requestSmsCode();
            }
        }, "onTooManySmsRequests");
    }

    @Override
    public void onWrongAuthorizationCode() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
            }
        }, "onWrongAuthorizationCode");
    }

    @Override
    public void onTooManyAuthorizationAttempts() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
            }
        }, "onTooManyAuthorizationAttempts");
    }

    /**
     * true moves to step 2, code entry with the code-sent text; false offers the alternative
     * request instead.
     */
    @Override
    public void onSmsState(final Boolean smsStatus) {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                if (smsStatus) {
                    fragment.stepController.setStep(2);
                } else {
                    fragment.requestSmsCode();
                }
            }
        }, "onSmsState");
    }

    @Override
    public void onSmsPending() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                fragment.stepController.setStep(2);
            }
        }, "onSmsPending");
    }

    @Override
    public void onAccountActivated(final String login, final String password, final String countryCode, final String rawNumber) {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                String fullNumber = fragment.concat(countryCode, rawNumber);
                fragment.showActivatedAccount(login, password, countryCode, "", fullNumber);
            }
        }, "onAccountActivated");
    }

    /**
     * Sets the flag first, so later taps on the never-got text also open the feedback dialog shown
     * here.
     */
    @Override
    public void onCallbackUsed() {
        fragment.callbackUsed = true;
        fragment.showNoCodeDialog();
    }

    /**
     * The sent flag picks the confirmation or the error text.
     */
    @Override
    public void onFeedbackSent(final boolean sent) {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = sent ? Toast.makeText(fragment.activity, fragment.getText(R.string.registration_we_will_get), Toast.LENGTH_LONG) : Toast.makeText(fragment.activity, fragment.getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
                toast.show();
            }
        }, "onFeedbackSent");
    }

    /**
     * Step 7 shows the countdown and starts a new 120-second timer.
     */
    @Override
    public void onCallbackStarted() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
                fragment.stepController.setStep(7);
            }
        }, "onCallbackStarted");
    }

    /**
     * Step 2 re-enables the send button that the validating step disabled, so the code can be sent
     * again.
     */
    @Override
    public void onAccountActivationError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                fragment.stepController.setStep(2);
            }
        }, "onAccountActivationError");
    }

    @Override
    public void onAlreadyExistNumberError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyExistNumberError");
    }

    @Override
    public void onAlreadyAssignedNumberError() {
        fragment.countryHelper.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyAssignedNumberError");
    }
}
