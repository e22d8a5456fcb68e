/*
 * Talks to the profile server over HTTP POST and copies some replies into local settings.
 * getProfile reads the profile endpoint through requestProfile, then decodes and parses the JSON
 * into a UserProfile, and stores the phone number and email through the settings manager.
 * saveProfile and updateEmail post to the personal-data endpoint and store the email locally only
 * after a "200" reply. Every request begins with the login and server values from the application
 * settings, sent as "l" and "p", and each call blocks until its post returns.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.SettingsManager;
import unique.packagename.util.ThreadLocalDateFormat;
import unique.packagename.util.StringUtils;

public class ProfileManager {

	/**
	 * Each endpoint path is appended to the same prefix, computed once when the class loads.
	 */
	private final static String profileUrl = PJSIPWrapper.a() + "/profile.ashx";
	private final static String personalDataUrl = PJSIPWrapper.a() + "/pd.ashx";
	private final static String usernameUrl = PJSIPWrapper.a() + "/un.ashx";

	private static final ThreadLocalDateFormat birthdayFormatter = new ThreadLocalDateFormat(UserProfile.BIRTHDAY_FORMAT);

	/**
	 * Retrieves user profile data from server & prepares them into {@link UserProfile}
	 * 
	 * @return {@link UserProfile} wrapper of user profile data or null if request failed
	 */
	public UserProfile getProfile() {

		// Stays null when the request fails or when decoding or parsing throws before
		// construction. An exception thrown later, while saving settings, still returns the built
		// profile.
		UserProfile userProfile = null;
		try {
			final String profileRespond = requestProfile();

			if (null != profileRespond) {
				// The reply is URL-encoded, so it is decoded as UTF-8 before JSON parsing. For
				// example, "%7B%7D" becomes "{}".
				String decoded = URLDecoder.decode(profileRespond, "UTF-8");
				JSONObject personalData = new JSONObject(decoded);
				userProfile = new UserProfile(personalData);
				String pn = userProfile.getPhoneNumber();
				// An empty phone number leaves the stored registration username as it was, but the
				// email is stored even when it is empty.
				if (!StringUtils.isEmpty(pn)) {
					saveUsername(pn);
				}
				saveEmail(userProfile.getEmail());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userProfile;
	}

	/**
	 * Saves profile information on server
	 * 
	 * @return returned server status code
	 */
	public int saveProfile(Context context, UserProfile profile) {

		// Stays 0 when the post throws or its reply is not an integer, because Integer.parseInt
		// then throws into the catch below.
		int response = 0;
		List<NameValuePair> params = new ArrayList<NameValuePair>(11);
		//always send login info to server
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getLogin()));
		params.add(new BasicNameValuePair("p", settings.getServer()));
		//user personal preferences
		params.add(new BasicNameValuePair(UserProfile.FIRST_NAME, nullIfEmpty(profile.getFirtsName())));
		params.add(new BasicNameValuePair(UserProfile.LAST_NAME, nullIfEmpty(profile.getLastname())));
		params.add(new BasicNameValuePair(UserProfile.EMAIL, nullIfEmpty(profile.getEmail())));
		// Country is the only text field sent as is, so an empty country goes out empty rather
		// than as "NULL".
		params.add(new BasicNameValuePair(UserProfile.COUNTRY, profile.getCountry()));
		params.add(new BasicNameValuePair(UserProfile.CITY, nullIfEmpty(profile.getCity())));
		params.add(new BasicNameValuePair(UserProfile.SEX, nullIfEmpty(profile.getSex())));
		// String.valueOf on an int is never empty, so this always sends the number, for example 0
		// as "0".
		params.add(new BasicNameValuePair(UserProfile.TIMEZONE, nullIfEmpty(String.valueOf(profile.getTimezone()))));
		//Birthdate check (set to NULL if date is 1900-01-01)
		if (!profile.getBirthdayString(context).equals(UserProfile.BIRTHDAY_NONE)) {
			final String birthdayFormatted = birthdayFormatter.format(profile.getBirthday());
			params.add(new BasicNameValuePair(UserProfile.BIRTHDAY, birthdayFormatted));
		} else {
			params.add(new BasicNameValuePair(UserProfile.BIRTHDAY, "NULL"));
		}

		params.add(new BasicNameValuePair(UserProfile.SHARE_PHONE, sharePhoneValue(profile)));
		// login credentials are left out of the log
		LogFacade.debug("MyProfileManager setProfile: " + params.subList(2, params.size()).toString());

		FastPostHttp fph = new FastPostHttp();

		try {
			response = Integer.parseInt(fph.post(params, personalDataUrl));
			LogFacade.debug("response from setProfile from userProfile: " + response);

			switch (response) {
				case 200:
					// After a 200 reply the email is copied to settings, with the literal "NULL"
					// stored as an empty string. Other codes change nothing locally but are still
					// returned.
					if (!"NULL".equals(profile.getEmail())) {
						saveEmail(profile.getEmail());
					} else {
						saveEmail("");
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			LogFacade.error(e);
		}
		return response;
	}

	/**
	 * Maps values that StringUtils.isEmpty accepts to the literal "NULL" sent for cleared fields.
	 * For example, "" becomes "NULL" and "Ann" stays "Ann".
	 */
	private String nullIfEmpty(String val) {
		return StringUtils.isEmpty(val) ? "NULL" : val;
	}

	/**
	 * Sends "1" when the phone is shared and the text form of PHONE_HIDE otherwise.
	 */
	private String sharePhoneValue(UserProfile userProfile) {
		String sharePhone;
		if (userProfile.getSharePhone()) {
			sharePhone = String.valueOf(UserProfile.PHONE_SHARE);
		} else {
			sharePhone = String.valueOf(UserProfile.PHONE_HIDE);
		}
		return sharePhone;
	}

	private void saveEmail(String email) {
		SettingsManager sm = VippieApplication.getSettings().getSettingsManager();
		sm.get("my_profile_email").set(email);
		sm.save();
	}

	private void saveUsername(String phone) {
		SettingsManager sm = VippieApplication.getSettings().getSettingsManager();
		sm.get("settings_key_registration_username").set(phone);
		sm.save();
	}

	/**
	 * Sends the raw email without the "NULL" mapping. Returns true only for a "200" reply, after
	 * storing the email locally; any exception gives false.
	 */
	public boolean updateEmail(String email) {

		boolean isSuccess = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		//always send login info to server
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getLogin()));
		params.add(new BasicNameValuePair("p", settings.getServer()));
		params.add(new BasicNameValuePair(UserProfile.EMAIL, email));

		FastPostHttp fph = new FastPostHttp();

		try {
			String response = fph.post(params, personalDataUrl);
			LogFacade.debug("response from setProfile: " + response);
			if ("200".equals(response)) {
				saveEmail(email);
				isSuccess = true;
			}
		} catch (Exception e) {
			LogFacade.error(e);
		}
		return isSuccess;
	}

	/**
	 * Fetches profile data from server from profile (all) endpoint
	 * 
	 * @return json profile responds
	 */
	private String requestProfile() {
		// Returns null when the post throws, which getProfile treats as failure.
		String response = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		//always send login info to server
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getLogin()));
		params.add(new BasicNameValuePair("p", settings.getServer()));

		FastPostHttp fph = new FastPostHttp();
		try {
			response = fph.post(params, profileUrl);
			LogFacade.debug("response from Request profile: " + response);
		} catch (Exception e) {
			LogFacade.error(e);
		}

		return response;
	}

	/**
	 * Updates username on server
	 * 
	 * @return {@link String} containing server respond to profile update
	 */
	public String updateUsername(String newUsername) {
		String response = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		//always send login info to server
		Settings settings = VippieApplication.getSettings();
		params.add(new BasicNameValuePair("l", settings.getLogin()));
		params.add(new BasicNameValuePair("p", settings.getServer()));
		params.add(new BasicNameValuePair(UserProfile.USERNAME, newUsername));

		FastPostHttp fph = new FastPostHttp();

		// Unlike the other requests, this post is not wrapped in a catch, so its exceptions reach
		// the caller; the reply is returned unparsed.
		response = fph.post(params, usernameUrl);
		LogFacade.debug("response from set User profile: " + response);

		return response;
	}

	/**
	 * Inserts both values into the tags as given. For example, ("ann", "hi") gives
	 * "<alc>ann</alc><text>hi</text>".
	 */
	public static String formatMessage(String userName, String text) {
		return String.format("<alc>%s</alc><text>%s</text>", userName, text);
	}

	public static Bitmap getProfileBitmap() {

		return AvatarManager.loadMyProfileBitmap();
	}

}
