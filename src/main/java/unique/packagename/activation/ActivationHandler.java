package unique.packagename.activation;

import android.app.Activity;

/**
 * How a new user gets an account: either the registration begin screen (enabled) or a flow of its
 * own, opened by openActivation.
 */
public interface ActivationHandler {

	/** True when the begin screen (log in or register) is the way in. */
	boolean isEnabled();

	void openActivation(Activity activity);
}
