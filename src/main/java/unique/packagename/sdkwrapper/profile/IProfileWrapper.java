/*
 * Reads the user profile, saves a changed profile, and updates only the email address.
 */
package unique.packagename.sdkwrapper.profile;

import android.content.Context;

import unique.packagename.features.profile.UserProfile;

public interface IProfileWrapper {

    UserProfile getProfile();

    int setUserProfile(UserProfile profile, Context context);

    boolean setEmail(String email);
}
