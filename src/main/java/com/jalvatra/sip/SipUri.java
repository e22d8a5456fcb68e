/*
 * SIP address value built on Uri, with a parser for forms such as "Name" <sip:user@host;params>,
 * sip:user@host or a bare number. Each path that builds from a user string cuts it at the first
 * '#'. create and parse(str, true) reuse an instance from Uri's pool when one is available, and
 * CREATOR with the Parcel constructor lets Android pass instances between components through Uri's
 * parcel code.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class SipUri extends Uri implements Parcelable {

    public static final String TEL_PARAMS = "";
    public static final String SCHEME = "sip";
    public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>()
    {
        public SipUri[] newArray( int size )
        {
            return new SipUri[ size ];
        }

        public SipUri createFromParcel( Parcel parcel )
        {
            return new SipUri( parcel );
        }
    };
    public static final String SIP_PARAMS = "";
    /**
     * One or more of digits, '-', '#', '+', '*', '(' and ')'; spaces and letters fail the match.
     */
    private static String PHONE_NUMBER_PATTERN = "^[0-9\\-#\\+\\*\\(\\)]+$";

    public SipUri(String user, String host, String displayName, String params) {
        // user must not be null, since filterNumber calls indexOf on it.
        super(filterNumber(user), host, displayName, params);
    }

    public SipUri(SipUri uri) {
        // Copies the parts as they are, without filtering the user again.
        super(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
    }

    @Override
	public boolean isValid() {
		return !StringUtils.isEmpty(getUser());
	}

    @Override
    public String getScheme() {
        return "sip";
    }

    public static SipUri create(String user, String host, String displayName, String params) {
        // A pooled instance is reset through set; when the pool gives nothing a new one is built.
        SipUri uri = (SipUri) getFromPool(SipUri.class);
        if (uri != null) {
            uri.set(filterNumber(user), host, displayName, params);

        } else {
            uri = new SipUri(filterNumber(user), host, displayName, params);
        }
        return uri;
    }
    public static SipUri create(SipUri user, String host) {
    	return create(user.getUser(), host, user.getDisplayName(), user.getParams());
    }
	public static SipUri createWithDefaultHost(String user) {
		return SipUri.create(user, getDefaultHost(), "", "");
	}
    protected SipUri(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public SipUri(String user, String params) {
        // Host and display name are left null.
        this(user, null, null, params);
    }
    // cuts everything from the first '#' on
    private static String filterNumber(String user) {
        // Example: "12345#99" becomes "12345"; a user without '#' is returned unchanged.
        int index = user.indexOf('#');
        if (index >= 0)
        {
            return user.substring(0, index);
        }
        return user;
    }

    public static String getDefaultHost() {
        return VippieApplication.getInstance().getDefaultHost();
    }
    public boolean hasEmptyHost(){
    	return StringUtils.isEmpty(getHost());
    }
    public boolean isPhoneNumber() {
        // The display name wins when it is not blank, so a URI whose display name is a number
        // counts as a phone number even if its user part is not.
        String username = getDisplayName();
        if (StringUtils.isBlank(getDisplayName()))
        {
            username = getUser();
        }
        return isPhoneNumber(username);
    }
    public static boolean isPhoneNumber(String username) {
        // Example: "+48(22)123-45" matches, while "+48 22" does not because of the space.
        return Pattern.matches(PHONE_NUMBER_PATTERN, username);
    }

    public static boolean isValid(String uri) {
        // Accepts only user@host or sip:user@host, each side at least two characters that start
        // and end with a letter, digit or '_'; "ab@cd" passes, while "a@b" and anything with a
        // display name, brackets or params fails.
        return uri.matches("(\\w[-._\\w]*\\w@\\w[-._\\w]*\\w)|(" + SCHEME + ":\\w[-._\\w]*\\w@\\w[-._\\w]*\\w)");
    }
    public static SipUri parseSipUri(String uri) {
        return parse(uri, false);
    }
    public static SipUri parse(String uri) {
        return parseSipUri(uri);
    }
    public static SipUri parse(String str, String displayName) {
        SipUri uri = parse(str, false);
        // Replaces whatever display name the string carried.
        uri.set(uri.getUser(), uri.getHost(), displayName, uri.getParams());
        return uri;
    }
    public static SipUri parse(String str, boolean usePool) {
        if (str == null) {
            return null;
        }
        SipUri sipUri = null;
        String displayName = null;
        String user = null;
        String host = null;
        String params = null;
        
        str = str.trim();
        int posScheme = -1;
        int posUser = -1;
        int posHostEnd = -1;
        int posParams = -1;
        int len = str.length();

        // SCHEME=+userName@hostname;p=a;q=b
        posScheme = str.indexOf(SCHEME + ":");
        // In the bracketed form the start moves back to '<' and parsing stops at the last '>'.
        if (posScheme > 0 && str.charAt(posScheme - 1) == '<') {
            posScheme = posScheme - 1;
            len = str.lastIndexOf('>');
            if (len < 0) {
                LogFacade.warning("Invalid SIP URI: " + str);
                len = str.length();
            }
        }
        // Text before the scheme is the display name, with surrounding quotes and spaces removed,
        // and empty becomes null; a string that starts with the scheme has no display name.
        if (posScheme > 0) {
            displayName = str.substring(0, posScheme).trim();
            if (displayName.length() >= 2 && displayName.startsWith(  "\"") && displayName.endsWith( "\""))
            {
                displayName = displayName.substring(1, displayName.length() - "\"".length()).trim();
            }
            if (displayName.length() == 0)
            {
                displayName = null;
            }
        }
        // Without a scheme posUser is -1, so the user starts at index 0.
        posUser = posScheme >= 0 ? str.indexOf(':', posScheme) : -1;
        
        posParams = str.indexOf(';', posScheme);
        // A ';' after the closing '>' lies outside the address and is ignored.
        if (posParams < 0 || posParams > len) {
            posParams = len;
            
        }

        posHostEnd = str.indexOf('@', posScheme);
        // Without '@' the whole span up to the params is the user, and host stays null.
        if (posHostEnd < 0) {
            posHostEnd = posParams;
        }

        user = str.substring(posUser + 1, posHostEnd);
        if (posHostEnd + 1 < posParams) {
            host = str.substring(posHostEnd + 1, posParams);
            if (host.length() == 0) {
                host = null;
            }
        }

        // params keeps its leading ';', or is empty when there are none.
        params = str.substring(posParams, len);
        sipUri = null;
        if (usePool) {
            sipUri = SipUri.create(user, host, displayName, params);
        } else {
            sipUri = new SipUri(user, host, displayName, params);
        }
        return sipUri;
    }

}
