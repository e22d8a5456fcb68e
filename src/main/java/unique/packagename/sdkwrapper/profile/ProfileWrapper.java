/*
 * Hands each profile operation to a new ProfileManager created for that call, so this class keeps
 * no state of its own. The int and boolean results come back unchanged from the manager.
 */
package unique.packagename.sdkwrapper.profile;

import android.content.Context;

import unique.packagename.features.profile.ProfileManager;
import unique.packagename.features.profile.UserProfile;

public class ProfileWrapper implements IProfileWrapper {


    @Override
    public UserProfile getProfile() {
        return new ProfileManager().getProfile();
    }

    @Override
    public int setUserProfile(UserProfile profile, Context context) {
        return new ProfileManager().saveProfile(context, profile);
    }

    @Override
    public boolean setEmail(String email) {
        return new ProfileManager().updateEmail(email);
    }
}
