/*
 * Runs phone-number registration against the server in two steps and polls delivery status while
 * an SMS is pending. startRegistration reads the last server code saved in shared preferences
 * under country code plus number, and decides from it whether to post step 1. A step-1 reply is
 * either a short status code or a JSON account, and step 2 posts the verification code with a
 * freshly generated password. Every outcome goes to a RegistrationListener from background
 * threads, and status checks are queued as Handler messages with a growing delay and a capped
 * total wait. setDeviceId must be called before any method that reads or writes preferences.
 */
package unique.packagename.registration.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.SettingsAuthPostHttp;
import unique.packagename.registration.PasswordGenerator;
import unique.packagename.sip.PhoneNumberFormatter;
import unique.packagename.util.StringUtils;

public class RegistrationHandler {

	/**
	 * This is the current backoff step: nextDelay moves it from 1000 to 2000 to 5000 to 10000, and
	 * after that it stays at 10000.
	 */
	private int retryDelayMs = 1000; // first delay
	/**
	 * Holds the sum of all delays scheduled since the last resetRetry, which isRetryAllowed
	 * compares against its cap.
	 */
	private int totalWaitMs = 0;

	private boolean isRetryAllowed() {
		// The cap is checked before the next delay is added, so the last check can push the total
		// past 120000. If every result asks for a retry, the totals run 2000, 7000, 17000, then
		// 27000 up to 127000 in steps of 10000, which is 14 scheduled checks.
		if (totalWaitMs <= 120000) {
			return true;
		} else {
			return false;
		}
	}

	private synchronized void resetRetry() {
		// Drops any queued status check (message what 1), so a poll from an earlier start cannot
		// fire after a new one.
		this.handler.removeMessages(1);
		this.totalWaitMs = 0;
		this.retryDelayMs = 1000;
	}

	private synchronized void resetDelay() {
		this.retryDelayMs = 1000;
	}

	/** @return next interval to wait */
	private int nextDelay() {
		// The first call after a reset returns 2000, not 1000, because the switch moves past 1000
		// before returning.
		switch (this.retryDelayMs) {
			case 1000:
				this.retryDelayMs = 2000;
				return this.retryDelayMs;
			case 2000:
				this.retryDelayMs = 5000;
				return this.retryDelayMs;
			case 5000:
				this.retryDelayMs = 10000;
				return this.retryDelayMs;
			default:
				return 10000;
		}
	}

	private static final String registerUrl = PJSIPWrapper.getServerUrl() + "/register.ashx";
	private static final String spnUrl = PJSIPWrapper.getServerUrl() + "/spn.ashx";
	private static final String ncUrl = PJSIPWrapper.getServerUrl() + "/nc.ashx";
	private static final String dsUrl = PJSIPWrapper.getServerUrl() + "/ds.ashx";

	private String number;
	private String countryCode;
	private String rawCode;

	private RegistrationListener listener;
	private Context context;
	/**
	 * The Handler is created without a Looper, so it binds to the looper of the thread that builds
	 * this object. Only what 1 is handled: its obj is the test callback, and the network check
	 * runs on a new thread rather than on the handler's thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case 1:
					final RegistrationTestCallback callback = (RegistrationTestCallback) msg.obj;
					final SmsStateChecker stateChecker = new SmsStateChecker(callback);
					new Thread(new Runnable() {

						public void run() {
							stateChecker.checkSmsState(deviceId);
						}
					}).start();
					break;
			}
		}
	};
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Sent as udid in step 1, step 2 and the status check, and set only through setDeviceId.
	 */
	String deviceId;

	public RegistrationHandler(Context context, RegistrationListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public RegistrationHandler(Context context) {
		this.context = context;
		this.listener = createNoOpListener();
	}

	public void setDeviceId(String deviceId) {
		// These preferences map the key country code plus number to the last server code for that
		// number, stored as a string.
		this.prefs = context.getSharedPreferences("registration_prefs_vippie", 0);
		this.prefsEditor = this.prefs.edit();
		this.deviceId = deviceId;
	}

	public void commitAndReset() {
		// Commits pending preference edits, then cancels queued polling and resets the backoff.
		this.prefsEditor.commit();
		resetRetry();
	}

	public Boolean clearPreferences() {
		this.prefsEditor.clear();
		return this.prefsEditor.commit();
	}

	private String getSavedState(String number) {
		return this.prefs.getString(number, "-1"); // -1 new
	}

	public boolean isSmsSent(String phone) {
		// A saved value that is not an integer makes parseInt throw here; 201 is the value saved
		// when step 1 reported a pending SMS.
		if (201 == Integer.parseInt(getSavedState(phone))) {
			return true;
		}
		return false;
	}

	/**
	 * A rawCode of -2 routes to handleCallbackState. reset is passed to sendStep1Async as its
	 * callback flag, which selects the authenticated endpoint.
	 */
	public void startRegistration(final String number, final String countryCode, final String rawCode, final boolean reset) {
		this.number = number;
		this.countryCode = countryCode;
		this.rawCode = rawCode;
		resetRetry();
		Boolean doSend = Boolean.valueOf(false);
		// For example, countryCode "44" and number "7700" give the key "447700".
		String state = getSavedState(countryCode + number);
		if (("-1").equals(state)) { // new account
			doSend = Boolean.valueOf(true);
			resetDelay();
		} else if ((rawCode.equals("-2"))) {
			doSend = handleCallbackState(state);
		} else {
			doSend = Boolean.valueOf(handleSavedState(state));
		}
		if (doSend.booleanValue()) {
			sendStep1Async(number, countryCode, rawCode, reset);
		}
	}

	private Boolean handleCallbackState(String state) {
		int n = 0;
		try {
			// A state that fails to parse leaves n at 0, which falls to the default branch and
			// sends again.
			n = Integer.valueOf(state).intValue();
		} catch (Exception e) {
			LogFacade.error("RegistrationHandler: error parsing saved state (int convertison error): " + state);
		}

		switch (n) {
			// 202 is the state saved when step 1 reported onCallbackStarted, so the listener hears
			// onCallbackUsed and nothing is sent; 421 also stops the send, with no callback.
			case 202:
				listener.onCallbackUsed();
				return Boolean.valueOf(false);
			case 421:
				return Boolean.valueOf(false);
			default:
				LogFacade.error("RegistrationHandler: starting callback, last state was: " + state);
				return Boolean.valueOf(true);
		}
	}

	private boolean handleSavedState(String state) {
		int stateCode = 0;
		try {
			stateCode = Integer.parseInt(state);
			LogFacade.debug("RegistrationActivity: on saved state " + stateCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 1100, 202 and any unknown or unparseable value post step 1 again. 201 polls instead of
		// resending, and 414, 422 and 421 stop with an error callback.
		switch (stateCode) {
			case 1100:
				return true;
			case 202:
				return true;
			case 414:
				notifyApiError();
				return false;
			case 201:
				listener.onSmsPending();
				return retryRegistrationTest();
			case 422: // blacklist
				notifyBlacklistedNumber();
				return false;
			case 421:
				notifyWrongNumber();
				return false;
			default:
				return true;
		}
	}

	private synchronized boolean retryRegistrationTest() {
		if (isRetryAllowed()) {
			// The test callback captures the countryCode, number and rawCode fields from the
			// latest startRegistration.
			scheduleTest(createTestCallback(countryCode, number, rawCode), nextDelay());
		}
		// Returns false whether or not a check was scheduled, so a pending SMS never causes step 1
		// to be resent.
		return false;
	}

	private RegistrationTestCallback createTestCallback(final String countryCode, final String number, final String rawCode) {
		return new RegistrationTestCallback() {
			@Override
			public void onTestResult(String deviceId, SmsStateChecker.SmsStateResult result) {
				handleTestResult(deviceId, result, countryCode, number, rawCode);
			}

		};
	}

	private void handleTestResult(String deviceId, SmsStateChecker.SmsStateResult result, final String countryCode, final String number, final String rawCode) {
		LogFacade.error("Registration test: " + deviceId + " " + result.toString());

		// A status code of 0 reports onSmsState(true), 4 and 6 report onSmsState(false), and 9, 11
		// and 15 report a wrong number. Any other code, including -1 from a failed request,
		// schedules another check until the cap is reached.
		switch (result.stateCode) {
			case 0:
				listener.onSmsState(true);
				break;
			case 4:
			case 6:
				listener.onSmsState(false);
				break;
			case 9:
			case 11:
			case 15:
				notifyWrongNumber();
				break;
			default:
				// by default retry
				retryRegistrationTest();
				break;
		}
	}

	private void notifyTooManySms() {
		listener.onTooManySmsRequests();
	}

	private void notifyBlacklistedNumber() {
		listener.onBlacklistedNumberSmsSentError();
	}

	private void notifyApiError() {
		listener.onApiErrorSmsSentError();
	}

	private void notifyWrongNumber() {
		listener.onWrongNumberSmsSentError();
	}

	private void scheduleTest(final RegistrationTestCallback callback, int delay) {
		Message message = handler.obtainMessage(1, callback);
		// totalWaitMs grows when a check is scheduled, not when it runs.
		this.totalWaitMs += delay;
		handler.sendMessageDelayed(message, delay);
	}

	private void sendStep1Async(final String number, final String countryCode, final String rawCode, final boolean callback) {
		new Thread() {
			public void run() {
				List<NameValuePair> params = buildStep1Params(number, countryCode, deviceId, rawCode);
				LogFacade.debug("RegistrationHandler: step 1" + params.toString());
				String url = "";
				String responseBody = null;
				FastPostHttp poster;
				// When callback is true the authenticated poster and the spn endpoint are used;
				// otherwise the plain register endpoint is used.
				if (callback){
					poster = new SettingsAuthPostHttp();
					url = spnUrl;
				} else {
					poster = new FastPostHttp();
					url = registerUrl;
				}
				try {
					responseBody = poster.post(params, url);
					if (StringUtils.isEmpty(responseBody)) {
						// An empty reply or a failed post becomes "001", which is three characters
						// long, so handleStep1Code parses it to 1 and reports a connection error.
						responseBody = "001";
					}
				} catch (Exception e) {
					LogFacade.error("Error sending registration set one request ", e);
					responseBody = defaultErrorCode();
				}
				handleStep1Response(number, countryCode, responseBody, callback);
			}
		}.start();
	}

	/**
	 * Posts step 1 with code 0 on the plain endpoint. It reads no saved state and sets none of the
	 * fields, so a 201 reply polls with the values from the last startRegistration.
	 */
	public void sendLoginAsync(final String number, final String countryCode) {
		new Thread() {
			public void run() {
				List<NameValuePair> params = buildStep1Params(number, countryCode, deviceId, "0");
				LogFacade.debug("RegistrationHandler: login" + params.toString());
				String url = "";
				String responseBody = null;
				FastPostHttp poster = new FastPostHttp();
				url = registerUrl;
				try {
					responseBody = poster.post(params, url);
					if (StringUtils.isEmpty(responseBody)) {
						responseBody = "001";
					}
				} catch (Exception e) {
					LogFacade.error("Error sending login set one request ", e);
					responseBody = defaultErrorCode();
				}
				handleStep1Response(number, countryCode, responseBody, false);
			}
		}.start();
	}

	private void handleStep1Response(final String number, final String countryCode, String responseBody, final boolean callback) {
		// resposnebody length >3 = json content - apply json parsing
		if (responseBody.length() > 3) {
			handleJsonResponse(responseBody, countryCode, number, callback);
		} else {
			// response body is a status code
			handleStep1Code(responseBody, countryCode + number);
		}
	}

	private List<NameValuePair> buildStep1Params(String number, String countryCode, String deviceId, String rawCode) {
		// pn carries the country code prefixed to the number, and cc carries the country code
		// alone.
		List<NameValuePair> params = new ArrayList(5);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("cc", countryCode));
		params.add(new BasicNameValuePair("pn", countryCode + number));
		params.add(new BasicNameValuePair("code", rawCode));
		return params;
	}

	private String defaultErrorCode() {
		return "001";
	}

	private void handleStep1Code(String responseBody, String key) {
		int responseCode = 0;
		try {
			responseCode = Integer.parseInt(responseBody);
			LogFacade.debug("RegistrationActivity: step 1 response code " + responseBody);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A non-numeric reply leaves responseCode at 0 and ends in onUnknownError. Only 201, 202,
		// 422, 403 and 421 are saved for the next startRegistration, and other codes leave the
		// stored state unchanged.
		switch (responseCode) {
			case 201:
				listener.onSmsPending();
				retryRegistrationTest();
				saveState(key, responseBody);
				break;
			case 202:
				listener.onCallbackStarted();
				saveState(key, responseBody);
				break;
			case 414:
				notifyApiError();
				break;
			case 427:
				listener.onNeedPassword();
				break;
			case 422: // blacklist
				notifyBlacklistedNumber();
				saveState(key, responseBody);
				break;
			case 436:
				listener.onAlreadyExistNumberError();
				break;
			case 441:
				listener.onAlreadyAssignedNumberError();
				break;
			case 403:
				notifyTooManySms();
				saveState(key, responseBody);
				break;
			case 500:
				listener.onServerInternalError();
				break;
			case 421:
				notifyWrongNumber();
				saveState(key, responseBody);
				break;
			case 1:
				listener.onConnectionError();
				break;
			default:
				listener.onUnknownError();
				break;
		}
	}

	private void saveState(String key, String state) {
		// commit writes synchronously, so the state is stored before this method returns.
		this.prefsEditor.putString(key, state);
		this.prefsEditor.commit();
	}

	/**
	 * Both "l" and "p" are required. If either is missing, the JSONException is logged and
	 * onUnknownError is called.
	 */
	private void handleJsonResponse(String responseBody, final String countryCode, final String number, final boolean callback) {
		// try to parse JSON
		try {
			JSONObject jObj = new JSONObject(responseBody);

			String user = jObj.getString("l");
			String password = jObj.getString("p");

			handleJsonAccount(password, user, countryCode, number, callback);

		} catch (JSONException e) {
			// if body is not like JSON object - error happened
			LogFacade.debug("Registration Activity: error or not a JsonObject " + responseBody);
			e.printStackTrace();
			listener.onUnknownError();
		}
	}

	private void handleJsonAccount(String password, String user, final String countryCode, final String number, final boolean callback) {
		// if p & l are valid - account's config can be proceeded
		if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(user)) {
			// The listener hears of the account before the credentials are stored. callback
			// chooses the store: NumberRegistrationFragment.saveUserData, or
			// ChangeNumberFragment.reregister with the country-code-formatted number as its third
			// argument.
			listener.onAccountAlreadyExists(user, password, countryCode, number);
			
			if (!callback) {
				NumberRegistrationFragment.saveUserData(user, password, countryCode, "", PhoneNumberFormatter.addCountryCode(number, countryCode));
			} else {
				ChangeNumberFragment.reregister(user, password, PhoneNumberFormatter.addCountryCode(number, countryCode));
			}

			String responseCode = String.valueOf(1100); // got account info

			// Saves 1100 as the state, which handleSavedState treats as a reason to post step 1
			// again.
			saveState(countryCode + number, responseCode);
		} else {
			// by default error handling code (account deactivated)
			listener.onBadlyDeactivatedAccount();
			LogFacade.debug("RegistrationHandler: login:" + user);
		}
	}

	public void sendStep2(String number, String countryCode, String code, boolean reset) {
		sendStep2Async(number, countryCode, code, reset);
	}

	private void sendStep2Async(final String number, final String countryCode, final String code, final boolean callback) {
		new Thread() {
			@Override
			public void run() {
				// send second registration param's set
				String password = PasswordGenerator.generatePassword();

				List<NameValuePair> params = buildStep2Params(password, deviceId, number, countryCode, code);
				LogFacade.debug("RegistrationHandler step 2");
				String url = "";
				FastPostHttp poster;
				String responseBody = null;
				if (callback){
					poster = new SettingsAuthPostHttp();
					url = spnUrl;
				} else {
					poster = new FastPostHttp();
					url = registerUrl;
				}
				try {
					responseBody = poster.post(params, url);
					LogFacade.debug("response: " + responseBody);
					if (StringUtils.isEmpty(responseBody)) {
						responseBody = "001";
					}
				} catch (Exception e) {
					LogFacade.error("Error sending registration set one request ", e);
					responseBody = defaultErrorCode();
				}
				// a long response carries the account login
				if (responseBody.length() >= 7) {
					// The whole reply body is passed on as the login.
					handleStep2Response(password, responseBody, countryCode, number);
				} else if (("200").equals(responseBody.trim())) {
					activateAccount(countryCode, number);
				} else {
					handleStep2Code(responseBody);
				}
			}
		}.start();
	}

	private List<NameValuePair> buildStep2Params(String password, String deviceId, String number, String countryCode, String code) {
		List<NameValuePair> params = new ArrayList(8);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("udid", deviceId));
		params.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
		params.add(new BasicNameValuePair("cc", countryCode));
		params.add(new BasicNameValuePair("pn", countryCode + number));
		params.add(new BasicNameValuePair("p", password));
		params.add(new BasicNameValuePair("code", code));
		return params;
	}

	private void handleStep2Code(String responseBody) {
		int responseCode = 0;
		try {
			responseCode = Integer.parseInt(responseBody);
			LogFacade.debug("RegistrationActivity: step 2 response code " + responseBody);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every step-2 error raises onAccountActivationError first and then one more specific
		// callback.
		listener.onAccountActivationError();

		// depending on error code what is shown will bevaried
		switch (responseCode) {
			case 436:
				listener.onAlreadyExistNumberError();
				break;
			case 441:
				listener.onAlreadyAssignedNumberError();
				break;
			case 405:
				listener.onWrongAuthorizationCode();
				break;
			case 412:
				listener.onTooManyAuthorizationAttempts();

				break;
			case 500:
				listener.onServerInternalError();
				break;
			case 1: // connection error
				listener.onConnectionError();
				break;
			default:
				listener.onUnknownError();
				break;
		}
	}

	private void handleStep2Response(String password, String user, final String countryCode, final String number) {
		// if p & l are valid - account's config can be proceeded
		if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(user)) {
			notifyAccountActivated(user, password, countryCode, number);
		} else {
			// by default error handling code (account deactivated)
			listener.onBadlyDeactivatedAccount();
		}
	}

	private void activateAccount(final String countryCode, final String number) {
		String user = VippieApplication.getSettings().getLogin();
		String password = VippieApplication.getSettings().getPassword();
		notifyAccountActivated(user, password, countryCode, number);
	}

	private void notifyAccountActivated(String user, String password, final String countryCode, final String number) {
		listener.onAccountActivated(user, password, countryCode, number);

		// Marks the number with 1100, the same state saved when step 1 returned an account.
		String responseCode = String.valueOf(1100); // got account info
		saveState(countryCode + number, responseCode);
	}

	/**
	 * Posts the number, device details, app version and email to the nc endpoint on a new thread,
	 * and the listener hears the outcome on that thread.
	 */
	public void sendFeedback(final String number, final String deviceId, final String email) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList(6);
				params.add(new BasicNameValuePair("pn", number));
				params.add(new BasicNameValuePair("os", "and"));
				params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
				params.add(new BasicNameValuePair("d", Build.DEVICE));
				params.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				params.add(new BasicNameValuePair("udid", deviceId));
				params.add(new BasicNameValuePair("em", email));

				String api_url = ncUrl;
				FastPostHttp poster = new FastPostHttp();
				String response = null;
				try {
					response = poster.post(params, api_url);
					LogFacade.debug("FeedbackActivity: feedback send response" + response);
					// Only an exact "200" counts as sent. An exception reports not sent.
					if ("200".equals(response)) {
						listener.onFeedbackSent(true);
					} else {
						listener.onFeedbackSent(false);
					}

				} catch (Exception e) {
					LogFacade.error("Error setting voicemail attachmend send email ", e);
					listener.onFeedbackSent(false);
				}
			}
		}.start();
	}

	/**
	 * The one-argument constructor uses this listener, so no listener call needs a null check.
	 */
	private RegistrationListener createNoOpListener() {
		return new RegistrationListener() {

			@Override
			public void onTooManySmsRequests() {
			}

			@Override
			public void onSmsState(Boolean pending) {
			}

			@Override
			public void onServerInternalError() {
			}

			@Override
			public void onSmsPending() {
			}

			@Override
			public void onNeedPassword() {
			}

			@Override
			public void onConnectionError() {
			}

			@Override
			public void onBlacklistedNumberSmsSentError() {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onApiErrorSmsSentError() {
			}

			@Override
			public void onAlreadyExistNumberError() {
			}

			@Override
			public void onAlreadyAssignedNumberError() {
			}

			@Override
			public void onWrongNumberSmsSentError() {
			}

			@Override
			public void onWrongAuthorizationCode() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
			}

			@Override
			public void onAccountAlreadyExists(String user, String password, String countryCode, String number) {
			}

			@Override
			public void onAccountActivated(String user, String password, String countryCode, String number) {
			}

			@Override
			public void onAccountActivationError() {
			}

			@Override
			public void onCallbackUsed() {
			}

			@Override
			public void onFeedbackSent(boolean b) {
			}

			@Override
			public void onCallbackStarted() {
			}

		};
	}

}
