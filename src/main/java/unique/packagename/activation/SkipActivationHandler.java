package unique.packagename.activation;

import android.app.Activity;
import android.content.Intent;

import unique.packagename.registration.BeginActivity;

/**
 * No activation step of its own: the user goes to the begin screen.
 */
public class SkipActivationHandler implements ActivationHandler {

	public boolean isEnabled() {
		return true;
	}

	public void openActivation(Activity activity) {
		activity.startActivity(new Intent(activity, BeginActivity.class));
	}
}
