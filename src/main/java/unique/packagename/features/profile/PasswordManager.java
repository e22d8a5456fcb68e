package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.http.SettingsAuthPostHttp;

/**
 * Each request runs on a new thread, and the callbacks are invoked from that thread, not the UI
 * thread.
 */
public class PasswordManager implements PasswordChangeListener {

	private Context context;
	private PasswordCallback callback;

	private static final String passwordUrl = PJSIPWrapper.a() + "/scp.ashx";

	public PasswordManager(Context c, PasswordCallback cb) {
		context = c;
		callback = cb;
	}

	/**
	 * Blocks until the reply arrives; the reply text is the server status code.
	 */
	public String postRequest(ArrayList<NameValuePair> params) {

		SettingsAuthPostHttp sap = new SettingsAuthPostHttp();
		String response = "";
		response = sap.post(params, passwordUrl);
		LogFacade.debug("UsserPasswordManager response: " + response);
		return response;
	}

	/**
	 * Fetches password status from server - is it set or not set
	 * 
	 */
	public void fetchPasswordStatus() {

		new Thread() {
			@Override
			public void run() {

				callback.onRequestStarted();

				try {
					// Sent with no parameters. Only the two codes below count as an answer.
					String response = postRequest(null);

					if ("438".equals(response)) {// password NOT set
						callback.onPasswordStatus(false);
					} else if ("437".equals(response)) {// password set
						callback.onPasswordStatus(true);
					} else {
						callback.onRequestFailed();// some other status? failure
					}
				} catch (Exception e) {
					LogFacade.error("DidOfferProvider: error getting numbers array ", e);
					callback.onConnectionFailed();//conn failure
				}

				// Runs after every outcome, including a thrown exception, so it pairs with
				// onRequestStarted.
				callback.onRequestFinished();
			}
		}.start();

	}

	/**
	 * Change password when new and old are provided
	 * 
	 * @param oldPass previously set old password
	 * @param newPass new password
	 */
	public void changePassword(final String oldPass, final String newPass) {

		// Old and new passwords go as "op" and "np". Every path ends in onRequestFinished.
		new Thread() {
			@Override
			public void run() {

				callback.onRequestStarted();

				ArrayList<NameValuePair> params = new ArrayList<>(2);
				try {
					//set old password
					params.add(new BasicNameValuePair("op", oldPass));
					//set new password
					params.add(new BasicNameValuePair("np", newPass));

					String response = postRequest(params);

					if ("200".equals(response)) {// password changed
						callback.onPasswordChanged();
					} else if ("440".equals(response)) {// password is present but not correct
						callback.onPasswordIncorrect();
					} else if ("439".equals(response)) {// old password does not match with stored on server
						callback.onOldPasswordMismatch();
					} else {
						callback.onRequestFailed();// some other status? failure
					}
				} catch (Exception e) {
					LogFacade.error("DidOfferProvider: error getting numbers array ", e);
					callback.onConnectionFailed();//conn failure
				}

				callback.onRequestFinished();
			}
		}.start();

	}

	/**
	 * Sets password for first time use, password must be not set to use this
	 * 
	 * @param newPass
	 */
	public void setPassword(final String newPass) {

		// Sends only "np". Any reply other than "200" goes to onRequestFailed.
		new Thread() {
			@Override
			public void run() {

				callback.onRequestStarted();

				callback.onRequestStarted();

				ArrayList<NameValuePair> params = new ArrayList<>(1);
				try {

					//set new password
					params.add(new BasicNameValuePair("np", newPass));

					String response = postRequest(params);

					if ("200".equals(response)) {// password set
						callback.onPasswordSet();
					} else {
						callback.onRequestFailed();// some other status? failure
					}

				} catch (Exception e) {
					LogFacade.error("DidOfferProvider: error getting numbers array ", e);
					callback.onConnectionFailed();//conn failure
				}

				callback.onRequestFinished();
			}
		}.start();
	}

}
