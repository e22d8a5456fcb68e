/*
 * Overrides the avatar setter so every loaded bitmap goes through
 * MyProfileActivity.makeCircularBitmap and is shown over a transparent background color, replacing
 * any earlier backdrop.
 */
package unique.packagename.dialer;

import android.graphics.Bitmap;
import android.widget.ImageView;

import unique.packagename.R;
import unique.packagename.contacts.AvatarLoader;
import unique.packagename.features.profile.MyProfileActivity;

public class CircleAvatarLoader extends AvatarLoader {

    @Override
    protected void setAvatar(ImageView aImageView, Bitmap aBitmap) {
        aBitmap = MyProfileActivity.makeCircularBitmap(aBitmap);
        aImageView.setImageBitmap(aBitmap);

        aImageView.setBackgroundColor(aImageView.getContext().getResources().getColor(R.color.transparent));
    }

}
