/*
 * Abstract base for the content panel of a push notification: every constructor inflates the
 * layout id that the subclass returns from getNotificationLayout straight into this
 * RelativeLayout. Subclasses fill their views from an Intent through
 * setNotificationContentFromIntent. They may call setAvatar, which tries a cached thumbnail file
 * for the contact's number first, then the address-book photo, and finally a default round icon on
 * a circular background. Any photo that is found is cropped to a circle before it is shown.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsProvider;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.util.BitmapCallbacks;

public abstract class PushNotificationContent extends RelativeLayout {

	public PushNotificationContent(Context context) {
		super(context);
		inflateLayout(context);
	}

	public PushNotificationContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public PushNotificationContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}

	/**
	 * Runs from each constructor while the superclass part is still being built, so a subclass's
	 * getNotificationLayout must return a constant and not read its own fields, which are still
	 * unset at this point.
	 */
	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(getNotificationLayout(), this);
	}

	protected abstract int getNotificationLayout();

	public abstract void setNotificationContentFromIntent(Intent intent);

	/**
	 * Passed to loadContactPhoto as the load listener, but its callback does nothing, so only a
	 * bitmap that loadContactPhoto returns directly ever reaches the view.
	 */
	BitmapCallbacks.OnBitmapLoadedListener<Contact> avatarCallback = new BitmapCallbacks.OnBitmapLoadedListener<Contact>() {

		@Override
		public void onBitmapLoaded(Contact data, Bitmap bitmap) {
		}

	};

	/**
	 * Resolves the display name to a number through the SIP contacts synchronization manager and
	 * uses that number to name the cached thumbnail file. The background is made transparent first
	 * so that a circle background left by an earlier default avatar does not remain.
	 */
	protected void setAvatar(ImageView avatarView, String contactDisplayName) {
		String currentAddress = VippieApplication.getSipManager().getSipContactsSynchronizationManager().getVippieNumber(contactDisplayName);
		avatarView.setBackgroundColor(avatarView.getResources().getColor(R.color.transparent));

		String presence = null;
		// The avatar path is compared with the literal string "null". On a match the cached thumbnail
		// is skipped and only the contact photo or the default avatar is used.
		if (!"null".equals((presence = VippieApplication.getSipManager().getAvatarManager().getAvatarPath(currentAddress)))) {
			// decodeFile gives null when the file is missing or cannot be decoded, and that null
			// sends control to the contact-photo fallback.
			String avatarPath = String.format("/sdcard/Vippie/avatars/%s_thumbnail.jpg", currentAddress);
			Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarPath);
			if (avatarBitmap != null) {
				avatarBitmap = MyProfileActivity.makeCircularBitmap(avatarBitmap);
				avatarView.setImageBitmap(avatarBitmap);
			} else {// no avatar
				applyDefaultAvatar(avatarView, contactDisplayName);
			}
		} else {
			applyDefaultAvatar(avatarView, contactDisplayName);
		}

	}

	/**
	 * Second and third fallback: the address-book photo for the contact, otherwise the subclass's
	 * default icon drawn over a circle background.
	 */
	private void applyDefaultAvatar(ImageView avatarView, String user) {
		Contact currentContact = findContact(user);
		Bitmap avatarBitmap = VippieApplication.getContactsProvider().loadContactPhoto(currentContact, avatarCallback);
		if (avatarBitmap != null) {
			avatarBitmap = MyProfileActivity.makeCircularBitmap(avatarBitmap);
			avatarView.setImageBitmap(avatarBitmap);
		} else {
			int avatarId = getDefaultAvatar();
			avatarView.setBackgroundDrawable(avatarView.getResources().getDrawable(R.drawable.avatar_bg_circle));
			avatarView.setImageResource(avatarId);
		}
	}

	/**
	 * Looks the contact up by number, although setAvatar passes the display name here; a null
	 * address skips the lookup and returns null, which is then handed to loadContactPhoto.
	 */
	private Contact findContact(String address) {
		Contact result = null;
		ContactsProvider provider = VippieApplication.getContactsProvider();

		if (address != null) {
			result = provider.getContactByNumber(address, true);
		}

		return result;
	}

	/**
	 * Subclasses can override this to change the icon used when neither a thumbnail nor a contact
	 * photo is found.
	 */
	public int getDefaultAvatar(){
		return R.drawable.ic_contact_round;
	}
}
