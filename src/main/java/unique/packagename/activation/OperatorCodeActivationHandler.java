package unique.packagename.activation;

import android.app.Activity;
import android.content.Intent;

import unique.packagename.registration.fragment.RegistrationActivity;

/**
 * Activation by a code the operator sends: opens the number registration tab, where the code is
 * entered.
 */
public class OperatorCodeActivationHandler implements ActivationHandler {

	public boolean isEnabled() {
		return false;
	}

	public void openActivation(Activity activity) {
		activity.startActivity(RegistrationActivity.withSecondTab(new Intent(activity, RegistrationActivity.class)));
	}
}
