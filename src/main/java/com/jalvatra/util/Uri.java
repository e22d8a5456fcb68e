/*
 * Holds a user, host, display name and parameter string and renders them as "user@host" strings,
 * optionally with a scheme prefix or a quoted display name. The two plain renderings are cached
 * and cleared by set; equals and hashCode compare the with-scheme rendering. parse fills an
 * instance taken from a per-class pool or newly made, and recycle returns one to that pool.
 * Instances pass through a Parcel as four strings in fixed order.
 */
package com.jalvatra.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

import unique.packagename.util.StringUtils;

public class Uri implements Parcelable {
	private String mUser;
	private String mHost;
	private String mDisplayName;
	private String mParams;
	private String mCachedUri;
	private String mCachedUriWithScheme;

	public static final String REGEX_SCHEMA_USER_HOST = "(?:(\\S+):|)(?:(\\S+)@|)(\\S+)";

	/**
	 * Characters matched here, anything outside letters, digits and _#?@+.,*-, are removed by
	 * validate.
	 */
	public static final String REGEX_FORBIDDEN_CHARS = "[^A-Za-z0-9_#?@+_.,*-]";

	protected Uri() {
	}

	/**
	 * Arguments are evaluated left to right, so the four reads follow the order writeToParcel
	 * writes them.
	 */
	protected Uri(Parcel in) {
		set(in.readString(), in.readString(), in.readString(), in.readString());
	}

	public Uri(String user, String params) {
		this(user, null, null, params);
	}

	public Uri(String user, String host, String displayName, String params) {
		set(user, host, displayName, params);
	}

	private void validateUser(String user) {
		if (StringUtils.isEmpty(user))
			throw new IllegalArgumentException();
	}

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getScheme() {
		return "";
	}

	public String getParams() {
		return mParams;
	}

	protected void invalidateCachedUri() {
		mCachedUri = null;
		mCachedUriWithScheme = null;
	}

	protected void set(String user, String host, String displayName,
			String params) {
		mUser = user;
		mHost = host;
		mDisplayName = displayName;
		mParams = params;
		// Clearing both caches here keeps the rendered strings, and so equals and hashCode, in
		// step with the new fields.
		invalidateCachedUri();
	}

	protected void createCachedUriIfNeeded() {
		if (mCachedUri == null) {
			if(!StringUtils.isEmpty(mHost))
			{
				mCachedUri = String.format("%s@%s%s", mUser, mHost, mParams);
			}
			else
			{
				mCachedUri =  mUser;
			}
		}
		if (mCachedUriWithScheme == null) {
			String scheme = getScheme();
			scheme = StringUtils.isEmpty(scheme) ? "" : scheme + ":";
			if(!StringUtils.isEmpty(mHost))
			{
				mCachedUriWithScheme = String.format("%s%s@%s%s", scheme, mUser,
						mHost, mParams);
			}
			else
			{
				mCachedUriWithScheme =  String.format("%s%s%s", scheme, mUser,mParams);
			}
		}
	}

	public String getUriStringWithScheme() {
		createCachedUriIfNeeded();
		return mCachedUriWithScheme;
	}
	
	/**
	 * Built on each call rather than cached; a display name Alice puts the quoted name and a space
	 * before the address.
	 */
	public String getUriStringWithSchemeWithDisplayname() {
		String scheme = getScheme();
		scheme = StringUtils.isEmpty(scheme) ? "" : scheme + ":";
		if(!StringUtils.isEmpty(mHost))
		{
			if (!StringUtils.isEmpty(mDisplayName)) {
				return String.format("\"%s\" %s%s@%s%s", mDisplayName,scheme, mUser,mHost, mParams);
			}else{
				return String.format("%s%s@%s%s", scheme, mUser,mHost, mParams);					
			}					
		}
		else
		{
			if (!StringUtils.isEmpty(mDisplayName)) {
				return String.format("\"%s\" %s%s%s", mDisplayName,scheme, mUser, mParams);
			}else{
				return String.format("%s%s%s", scheme, mUser, mParams);
			}
		}
	}

	public String getUriString() {
		createCachedUriIfNeeded();
		return mCachedUri;
	}

	/**
	 * Needs both a non-empty user and host, so a user-only result such as parse("alice") is not
	 * valid.
	 */
	public boolean isValid() {
		if (StringUtils.isEmpty(mUser) || StringUtils.isEmpty(mHost))
			return false;
		return true;
	}

	/**
	 * Rewrites only the user, e.g. "ali ce!" becomes "alice".
	 */
	public void validate() {
		mUser = Pattern.compile(REGEX_FORBIDDEN_CHARS).matcher(mUser)
				.replaceAll("");
	}

	@Override
	public String toString() {
		return getUriStringWithScheme();
	}

	private static final Map<Class<? extends Uri>, Queue<Uri>> sPool = new HashMap<Class<? extends Uri>, Queue<Uri>>();

	protected static Uri getFromPool(Class<? extends Uri> clazz) {
		synchronized (sPool) {
			Queue<Uri> queue = sPool.get(clazz);
			if (queue != null) {
				return queue.poll();
			} else {
				return null;
			}
		}
	}

	/**
	 * Each concrete class gets its own queue of at most 20 objects; offer on a full queue returns
	 * false and the object is not kept.
	 */
	protected static void addToPool(Uri object) {
		Class<? extends Uri> clazz = object.getClass();
		synchronized (sPool) {
			Queue<Uri> queue = sPool.get(clazz);
			if (queue == null) {
				queue = new ArrayBlockingQueue<Uri>(20);
				sPool.put(clazz, queue);
			}
			queue.offer(object);
		}
	}

	/**
	 * Recycle this object. Once recycled, the object is returned to an internal
	 * pool of objects which can be reused.
	 * <p>
	 * <b>Warning:</b> You must ensure that no other code is holding a reference
	 * to an object before recycling.
	 */
	public void recycle() {
		addToPool(this);
	}

	@Override
	public boolean equals(Object another) {
		if (another == null)
			return false;
		if (another == this)
			return true;
		if (another.getClass() != getClass())
			return false;
		return ((Uri) another).getUriStringWithScheme().equals(
				getUriStringWithScheme());
	}

	@Override
	public int hashCode() {
		return getUriStringWithScheme().hashCode();
	}

	/**
	 * Uses find, so only the first run of non-whitespace counts; input with no such run throws
	 * ParseException. With neither scheme nor '@', the whole match becomes the user and host stays
	 * null; otherwise group 2 becomes the user and group 3 the host. Params are set to "" so they
	 * add nothing to the renderings.
	 */
	public static Uri parseUserAndHost(String input, Uri output) {
		Pattern userHost = Pattern.compile(REGEX_SCHEMA_USER_HOST);
		Matcher m = userHost.matcher(input);
		if (m.find()) {
			if ((m.group(1) == null) && (m.group(2) == null)) {
				output.set(m.group(0), null, null, "");
			} else {
				output.set(m.group(2), m.group(3), null, "");
			}
			return output;
		} else {
			throw new ParseException();
		}
	}

	public static final Parcelable.Creator<Uri> CREATOR = new Parcelable.Creator<Uri>() {
		@Override
		public Uri createFromParcel(Parcel in) {
			return new Uri(in);
		}

		@Override
		public Uri[] newArray(int size) {
			return new Uri[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(mUser);
		out.writeString(mHost);
		out.writeString(mDisplayName);
		out.writeString(mParams);
	}
	
	/**
	 * Reuses a queued Uri when one exists, else makes a new one; parse then overwrites all four
	 * fields.
	 */
	private static Uri create() {
		Uri uri = Uri.getFromPool(Uri.class);
		if (uri == null) {
			uri = new Uri();
		}
		return uri;
	}
	
	public static Uri parse(String string){
		Uri output = create();
		return parseUserAndHost(string, output);
	}

}
