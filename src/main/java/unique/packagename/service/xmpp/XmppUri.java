/*
 * Specializes the library Uri for the xmpp scheme. fromString parses user and host into an
 * instance taken from the base class pool, or into a new instance when the pool gives none, and
 * returns null for null input. Parcel support delegates to Uri, and CREATOR rebuilds instances
 * through the protected Parcel constructor.
 */
package unique.packagename.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

public class XmppUri extends Uri {

	protected XmppUri() {
		super();
	}
	
	protected XmppUri(Parcel src) {
		super(src);
	}
	
	private static XmppUri obtainFromPool() {
		// getFromPool may return null, which the check below handles by creating a new instance.
		XmppUri instance = (XmppUri) getFromPool(XmppUri.class);
		if (instance == null) {
			instance = new XmppUri();
		}		
		return instance;
	}
	
	@Override
	public String getScheme() {
		return "xmpp";
	}
	
	public static XmppUri fromString(String uri) {
		if (uri == null) {
			return null;
		}
		// The result is cast to XmppUri, so parseUserAndHost must return an XmppUri, such as the
		// pooled instance passed in.
		return (XmppUri) parseUserAndHost(uri, obtainFromPool());
	}
	
	@Override
	public int describeContents() {
		return super.describeContents();		
	}
	 
	@Override 
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);		
	}
	
	public static final Parcelable.Creator<XmppUri> CREATOR = new Parcelable.Creator<XmppUri>() {
	    public XmppUri createUri(Parcel src) {	      
	      return new XmppUri(src);	      
	    }
	      
	    public XmppUri[] createArray(int size) {
	      return new XmppUri[size];
	    }

	    @Override
	    public XmppUri createFromParcel(Parcel source) {
	      return createUri(source);
	    }

	    @Override
	    public XmppUri[] newArray(int size) {
	      return createArray(size);
	    }
	};
}
