/*
 * Holds one user's profile fields, filled either from the server's JSON reply or from a Parcel,
 * and read by ProfileManager to build form values. The string key constants serve both as JSON
 * keys and as POST parameter names. Every setter passes through hasChanged, which raises a one-way
 * edited flag when a new value differs from the old one. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, or every later field is misread.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateFormatter;
import unique.packagename.util.ThreadLocalDateFormat;

public class UserProfile implements Parcelable {

	/**
	 * Short keys shared by the server's profile JSON and the POST parameters that ProfileManager
	 * sends.
	 */
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String EMAIL = "em";
	public static final String COUNTRY = "co";
	public static final String CITY = "ci";
	public static final String SEX = "sx";
	public static final String TIMEZONE = "tz";
	public static final String BIRTHDAY = "bd";
	public static final String SHARE_PHONE = "sp";
	public static final String PHONE_NUMBER = "pn";
	public static final String USERNAME = "un";
	public static final String PASSWORD_SET = "un";

	public static final int TIMEZONE_DEFAULT = 0;

	public static final String SEX_MALE = "m";
	public static final String SEX_FEMALE = "f";
	public static final String SEX_NONE = "";

	public static final int PHONE_SHARE = 1;
	public static final Boolean PHONE_HIDE = false;



	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	/**
	 * Sentinel meaning no birthday: an empty server value parses to this date, and ProfileManager
	 * sends "NULL" when the displayed birthday equals it.
	 */
	public static final String BIRTHDAY_NONE = "1900-01-01";

	private String mFirstName = "";
	private String mLastname = "";
	private String mEmail = "";
	private String mCountry = "";
	private String mCity = "";
	private String mSex = "";
	private int mTimezone = TIMEZONE_DEFAULT;
	private Date mBirthday = null;
	private Boolean mSharePhone = PHONE_HIDE;
	private String mPhoneNumber = "";


	private String mUsername = "";
	private boolean mPasswrodSet = false;

	//we ensure we will not send info if user has not edited/changed any field
	private boolean mEdited = false;

	public boolean isEdited() {
		return mEdited;
	}

	/**
	 * A missing or mistyped key makes getString or getInt throw, and resetUserProfile then clears
	 * every field, including those already read. A badly formatted birthday only leaves mBirthday
	 * null, and reading continues. The password-set flag is not read here and stays false.
	 */
	public UserProfile(JSONObject personalData) {
		try {
			mFirstName = personalData.getString(FIRST_NAME);
			mLastname = personalData.getString(LAST_NAME);
			mEmail = personalData.getString(EMAIL);
			mCountry = personalData.getString(COUNTRY);
			mCity = personalData.getString(CITY);
			mSex = personalData.getString(SEX);
			mTimezone = personalData.getInt(TIMEZONE);
			try {
				mBirthday = parseBirthdayFromJson(personalData);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Only the integer 1 counts as shared; for example, 0 or 2 give false.
			mSharePhone = (PHONE_SHARE == personalData.getInt(SHARE_PHONE));
			mPhoneNumber = personalData.getString(PHONE_NUMBER);
			mUsername = personalData.getString(USERNAME);

		} catch (JSONException e) {
			e.printStackTrace();

			resetUserProfile();
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, and the birthday long is
	 * present only when the byte before it is 1. The password-set flag is not in the parcel, so it
	 * comes back false.
	 */
	public UserProfile(Parcel personalData) {

		mFirstName = personalData.readString();
		mLastname = personalData.readString();
		mEmail = personalData.readString();
		mCountry = personalData.readString();
		mCity = personalData.readString();
		mSex = personalData.readString();
		mTimezone = personalData.readInt();
		mBirthday = personalData.readByte() == 1 ? new Date(personalData.readLong()) : null;
		mSharePhone = personalData.readByte() == 1;
		mPhoneNumber = personalData.readString();
		mUsername = personalData.readString();
		mEdited = personalData.readByte() == 1;
	}

	private Date parseBirthdayFromJson(JSONObject personalData) throws JSONException, ParseException {
		String birthdayStr = personalData.getString(BIRTHDAY);
		return parseBirthday(birthdayStr);
	}

	/**
	 * An empty string maps to the BIRTHDAY_NONE date, so "" and "1900-01-01" parse to the same
	 * Date.
	 */
	public static Date parseBirthday(String birthdayStr) throws ParseException {
		ThreadLocalDateFormat formatter = new ThreadLocalDateFormat(BIRTHDAY_FORMAT);
		if ("".equals(birthdayStr)) {
			return formatter.parse(BIRTHDAY_NONE);
		} else {
			return formatter.parse(birthdayStr);
		}
	}

	/**
	 * Leaves mEdited and mPasswrodSet unchanged.
	 */
	private void resetUserProfile() {
		mFirstName = "";
		mLastname = "";
		mEmail = "";
		mCountry = "";
		mCity = "";
		mSex = "";
		mTimezone = TIMEZONE_DEFAULT;
		try {
			mBirthday = parseBirthday(BIRTHDAY_NONE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mSharePhone = PHONE_HIDE;
		mPhoneNumber = "";
		mUsername = "";

	}


	public String getFirtsName() {
		return mFirstName;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	public String getSex() {
		return mSex;
	}

	public int getTimezone() {
		return mTimezone;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public boolean isPasswordSet() {
		return mPasswrodSet;
	}

	public String getBirthdayString(Context c) {
		return DateFormatter.formatShortDate(c, mBirthday);
	}

	public Boolean getSharePhone() {
		return mSharePhone;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setFirstName(String val) {
		hasChanged(mFirstName, val);
		mFirstName = val;
	}

	public void setLastname(String val) {
		hasChanged(mLastname, val);
		mLastname = val;
	}

	public void setEmail(String val) {

		hasChanged(mEmail, val);
		mEmail = val;
	}

	public void setCountry(String val) {

		hasChanged(mCountry, val);
		mCountry = val;
	}

	public void setCity(String val) {
		hasChanged(mCity, val);
		mCity = val;
	}

	public void setSex(String val) {
		hasChanged(mSex, val);
		mSex = val;
	}

	public void setTimezone(int val) {
		hasChanged(mTimezone, val);
		mTimezone = val;
	}

	public void setBirthday(Date val) {
		hasChanged(mBirthday, val);
		mBirthday = val;
	}

	public void setSharePhone(Boolean val) {
		hasChanged(mSharePhone, val);
		mSharePhone = val;
	}

	public void setPhoneNumber(String val) {
		hasChanged(mPhoneNumber, val);
		mPhoneNumber = val;
	}

	public void setUsername(String val) {
		hasChanged(mUsername, val);
		mUsername = val;
	}

	@Override
	public String toString() {
		return "UserProfile [mFirstName=" + mFirstName + ", mLastname=" + mLastname + ", mEmail=" + mEmail
				+ ", mCountry=" + mCountry + ", mCity=" + mCity + ", mSex=" + mSex + ", mTimezone=" + mTimezone + ", mBirthday=" + mBirthday
				+ ", mSharePhone=" + mSharePhone + ", mPhoneNumber=" + mPhoneNumber + ", mUsername=" + mUsername + ", mPasswrodSet="
				+ mPasswrodSet + ", mEdited=" + mEdited + "]";
	}

	/**
	 * No file descriptors are written, so no content flags are set.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(mFirstName);
		dest.writeString(mLastname);
		dest.writeString(mEmail);
		dest.writeString(mCountry);
		dest.writeString(mCity);
		dest.writeString(mSex);
		dest.writeInt(mTimezone);
		// A flag byte comes before the optional birthday so that a null date can be told apart
		// when reading.
		dest.writeByte((byte) (mBirthday != null ? 1 : 0));
		if (mBirthday != null) {
			dest.writeLong(mBirthday.getTime());
		}
		// Unboxes mSharePhone, so it must not be null at this point.
		dest.writeByte((byte) (mSharePhone ? 1 : 0));
		dest.writeString(mPhoneNumber);
		dest.writeString(mUsername);
		dest.writeByte((byte) (mEdited ? 1 : 0));

	}

	/**
	 * Only ever moves mEdited from false to true. A null new value is ignored, an equal value
	 * leaves the flag as it is, and setting a field back to its old value never clears it. For
	 * example, with city "Oslo", setCity("Oslo") stays unedited while setCity("Bergen") marks the
	 * profile edited; setTimezone boxes its ints, so 0 against 0 counts as equal.
	 */
	private void hasChanged(Object oldVal, Object newVal) {
		if (null != newVal) {
			if (!mEdited) {
				mEdited = !newVal.equals(oldVal);
			}
		}
	}

	/**
	 * Lets Android rebuild instances through the Parcel constructor and create typed arrays.
	 */
	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}

		@Override
		public UserProfile createFromParcel(Parcel source) {
			UserProfile p = new UserProfile(source);
			return p;
		}

	};

}
