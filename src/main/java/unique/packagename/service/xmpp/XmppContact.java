/*
 * Represents a contact as a local id, a required XmppUri, a display name and the last presence
 * status, and makes it Parcelable so it can be passed in a Parcel. Identity is the uri alone:
 * equals and hashCode ignore id, name and status, so two records with the same uri match in sets
 * and maps. The Parcel is written in the order id, uri, name, status, and the Parcel constructor
 * must read it back in the same order.
 */
package unique.packagename.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

public class XmppContact implements Parcelable, Cloneable {

	private long id;
	private XmppUri uri;
	private String name;
    private String presenceStatus;

	public XmppContact(XmppUri uri, String name) {
		// Sets id to -1 and, through the next constructor, the status to an empty string.
		this(-1, uri, name);
	}

	public XmppContact(long id, XmppUri uri, String name) {
		this(id, uri, name, "");
	}

	public XmppContact(long id, XmppUri uri, String name, String lastPresenceStatus) {

		// A null uri is rejected up front because equals, hashCode, toString and writeToParcel all
		// depend on it.
		if (uri == null) {
			throw new NullPointerException();
		}

		this.id = id;
		this.uri = uri;
		this.name = name;
        this.presenceStatus = lastPresenceStatus;
	}

	public XmppContact(Parcel src) {
		this.id = src.readLong();
		// XmppUri reads its own fields from the same Parcel, so it must consume exactly what
		// uri.writeToParcel wrote between the id and the name.
		this.uri = new XmppUri(src);
		this.name = src.readString();
        this.presenceStatus = src.readString();
	}

	public XmppUri getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return presenceStatus;
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (!(o instanceof XmppContact)) {
			return false;
		}

		if (o == this) {
			return true;
		}

		XmppContact other = (XmppContact) o;
		return uri.equals(other.uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
      return String.format("jid: %s name: %s", uri, name);
    }

	@Override
    public int describeContents() {
      return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(id);
      uri.writeToParcel(dest, flags);
      dest.writeString(name);
      dest.writeString(presenceStatus);
    }

    public static final Parcelable.Creator<XmppContact> CREATOR = new Parcelable.Creator<XmppContact>() {
      // createContact and createArray are plain helpers behind createFromParcel and newArray.
      public XmppContact createContact(Parcel src) {
        return new XmppContact(src);
      }
      public XmppContact[] createArray(int size) {
        return new XmppContact[size];
      }
      @Override
      public XmppContact createFromParcel(Parcel source) {
          return createContact(source);
      }
      @Override
      public XmppContact[] newArray(int size) {
          return createArray(size);
      }
    };
}
