/*
 * Sends id registration and id login requests to the server as form posts and reports each outcome
 * to a RegistrationResultListener. Each public call starts its own thread, which calls onStart,
 * posts the parameters, maps the reply to one listener method and then calls onEnd. An empty reply
 * or a thrown exception is replaced by "001", which parses to 1 and is reported as a connection
 * error. For login, a reply longer than three characters is read as a JSON account and saved
 * through BaseRegistrationActivity.saveUserData; shorter replies are numeric codes.
 */
package unique.packagename.registration.account;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.BaseRegistrationActivity;
import unique.packagename.util.StringUtils;

public class RegistrationHandler {

    /**
     * Both endpoints are fixed at construction from the server URL.
     */
    private String registerUrl = PJSIPWrapper.getServerUrl() + "/register.ashx";
    private String authorizeUrl = PJSIPWrapper.getServerUrl() + "/authorize.ashx";
    /**
     * Called on the worker threads started here, never on the caller's thread, so the listener has
     * to move any UI work itself.
     */
    private RegistrationResultListener callback;
    private Context context;

    public RegistrationHandler(Context context, RegistrationResultListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void registerWithId(final String vippieId, final String password, final String email) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> params = buildRegisterParams(vippieId, password, email);
                LogFacade.debug("RegistrationHandler: id registration un=" + vippieId + ", em=" + email);
                String result = "";
                // onStart comes before the network call so the listener can show progress while
                // the request runs.
                callback.onStart();
                FastPostHttp http = new FastPostHttp();
                try {
                    result = http.post(params, registerUrl);
                    if (StringUtils.isEmpty(result)) {
                        result = defaultResponseCode();
                    }
                } catch (Exception e) {
                    LogFacade.error("Error sending registration by id request ", e);
                    result = defaultResponseCode();
                }
                handleRegisterResponse(result, vippieId, password, email);
            }
        }.start();
    }

    protected void handleRegisterResponse(String result, String vippieId, String password, String email) {
        int responseCode = 0;
        try {
            // A reply that is not an integer leaves responseCode at 0, which falls to
            // onUnknownError. The fallback "001" parses to 1.
            responseCode = Integer.parseInt(result);
            LogFacade.debug("RegistrationActivityId: register response code " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 201 means the account waits for activation and is reported with the submitted
        // credentials. 408, 409 and 410 report the taken id, the taken email or the rejected
        // email.
        switch (responseCode) {
            case 201:
                callback.onWaitingForActivation(vippieId, password);
                break;
            case 1:
                callback.onConnectionError();
                break;
            case 408:
                callback.onUsedVippieId(vippieId);
                break;
            case 409:
                callback.onUsedEmail(email);
                break;
            case 410:
                callback.onWrongEmail(email);
                break;
            default:
                callback.onUnknownError();
        }
        // onEnd follows every outcome, including unknown codes, so the listener can always close
        // its progress indicator.
        callback.onEnd();
    }

    // Used when the request fails or returns nothing; parses to 1, the connection error code.
    private String defaultResponseCode() {
        return new String("001");
    }

    protected List<NameValuePair> buildRegisterParams(String vibberId, String password, String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(5);
        params.add(new BasicNameValuePair("os", "and"));
        params.add(new BasicNameValuePair("un", vibberId));
        params.add(new BasicNameValuePair("up", password));
        params.add(new BasicNameValuePair("em", email));
        params.add(new BasicNameValuePair("code", "-3"));
        return params;
    }

    public void loginWithId(final String vippieId, final String password, final String countryCode) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> params = buildLoginParams(vippieId, password);
                LogFacade.debug("RegistrationHandler: id login un=" + vippieId);
                String result = "";
                callback.onStart();
                FastPostHttp http = new FastPostHttp();
                try {
                    result = http.post(params, authorizeUrl);
                    if (StringUtils.isEmpty(result)) {
                        result = defaultResponseCode();
                    }
                } catch (Exception e) {
                    LogFacade.error("Error sending login by id request ", e);
                    result = defaultResponseCode();
                }
                // Longer responses carry the account as JSON, short ones are error codes.
                if (result.length() > 3) {
                    // The fallback "001" is exactly three characters, so connection failures take
                    // the error-code path, as does a code such as "445". A JSON body like
                    // {"l":"a","p":"b"} comes here.
                    handleLoginResponse(result, vippieId, password, countryCode);
                } else {
                    handleLoginErrorCode(result, vippieId, password, countryCode);
                }
            }
        }.start();
    }

    protected void handleLoginResponse(String result, String vippieId, String password, String countryCode) {
        JSONObject json = null;
        try {
            json = new JSONObject(result);
            // If "l" or "p" is missing, the JSONException skips straight to onEnd and no outcome
            // method is called. Values that are present but empty count as wrong credentials.
            String sipLogin = json.getString("l");
            String sipPassword = json.getString("p");
            if ("".equals(sipLogin) || "".equals(sipPassword)) {
                callback.onWrongUserPass();
            } else {
                // The listener is told before the data is saved. countryCode and the id as
                // submitted are passed through unchanged.
                callback.onAccount(sipLogin, sipPassword, countryCode, vippieId);
                BaseRegistrationActivity.saveUserData(sipLogin, sipPassword, countryCode, vippieId, "");
            }
        } catch (JSONException e) {
            LogFacade.debug("Registration Activity login id: error or not a JsonObject " + result, e);
        }
        callback.onEnd();
    }

    protected void handleLoginErrorCode(String result, String vippieId, String password, String countryCode) {
        int responseCode = 0;
        try {
            responseCode = Integer.parseInt(result);
            LogFacade.debug("RegistrationActivityId: register response code " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 445 means not activated and 451 means too many devices. 400 and 406 both mean wrong user
        // or password. Any other value, including 0 from a non-numeric reply, is unknown.
        switch (responseCode) {
            case 1:
                callback.onConnectionError();
                break;
            case 445:
                callback.onNotActivated();
                break;
            case 451:
                callback.onTooManyDevices();
                break;
            case 400:
            case 406:
                callback.onWrongUserPass();
                break;
            default:
                callback.onUnknownError();
        }
        callback.onEnd();
    }

    protected List<NameValuePair> buildLoginParams(String vibberId, String password) {
        // Only the id and password are sent; the country code given to loginWithId goes to the
        // listener and saveUserData, not to the server.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("un", vibberId));
        params.add(new BasicNameValuePair("up", password));
        return params;
    }
}
