/*
 * A lazily created singleton that builds the app's optional feature objects once and hands them
 * out through FeatureProvider. The constructor picks each implementation through a switch on a
 * fixed constant, so the class in use is decided here in code. A branch may yield null, which
 * means the feature is absent. Only the payment provider is built on demand, from the caller's
 * context.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.VippieApplication;
import unique.packagename.activation.ActivationHandler;
import unique.packagename.activation.OperatorCodeActivationHandler;
import unique.packagename.activation.SkipActivationHandler;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.balance.PortaBalanceProvider;
import unique.packagename.features.balance.ResellerBalanceProvider;
import unique.packagename.features.balance.ServerBalanceProvider;
import unique.packagename.features.balance.VippieBalanceProvider;
import unique.packagename.features.balance.VpsBalanceProvider;
import unique.packagename.features.callback.CallbackHandler;
import unique.packagename.features.callback.VpsCallbackHandler;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.features.rate.HttpCheckRate;
import unique.packagename.features.rate.ResellerHttpCheckRate;
import unique.packagename.features.rate.VippieHttpCheckRate;
import unique.packagename.features.rate.VpsCheckRate;
import unique.packagename.payment.PaymentProvider;

public class FeatureRegistry implements FeatureProvider {

	private static FeatureProvider instance = null;

	public static FeatureProvider getInstance() {
		// Locking on the class keeps two first callers from building two registries.
		synchronized (FeatureRegistry.class) {
			if (instance == null)
				instance = new FeatureRegistry();
		}
		return instance;
	}

	private GeolocationManager locationSource;

	private BalanceProvider balanceSource;

	private CheckRate presenceSource;

	private CallbackHandler messageSource;

	private PaymentProvider paymentProvider;

	private ActivationHandler activationSource;

	private FeatureRegistry() {
		this.balanceSource = createBalanceSource();
		this.presenceSource = createPresenceSource();
		this.messageSource = createMessageSource();
		this.activationSource = createActivationSource();
		// The location manager is always created, so getLocationSource never returns null here.
		this.locationSource = new GeolocationManager();
	}

	@Override
	public GeolocationManager getLocationSource() {
		return locationSource;
	}

	@Override
	public BalanceProvider getBalanceProvider() {
		return balanceSource;
	}

	@Override
	public CheckRate getCheckRate() {
		return presenceSource;
	}

	@Override
	public PaymentProvider getPaymentProvider(Context context) {
		// Once a provider is set, later calls return it whatever context they pass. A null result
		// is not cached, so the next call tries again.
		if (paymentProvider == null)
			paymentProvider = createPaymentProvider(context);
		return paymentProvider;
	}

	@Override
	public ActivationHandler getActivationSource() {
		return activationSource;
	}

	// the implementation in use is selected by a hard-coded value
	private BalanceProvider createBalanceSource() {
		// With 5 the Vippie provider is returned. Selecting 1 would call
		// VippieApplication.getSipManager() while the registry is still being constructed.
		switch (5) {
		case 1:
			return new VpsBalanceProvider(VippieApplication
					.getSipManager().getSiplinkManager());
		case 2:
			return new ResellerBalanceProvider();
		case 3:
			return new ServerBalanceProvider();
		case 4:
			return new PortaBalanceProvider();
		case 5:
			return new VippieBalanceProvider();
		default: // no additional feature
			return null;
		}
	}

	private CheckRate createPresenceSource() {
		// With 4 the Vippie HTTP rate checker is used.
		switch (4) {
		case 1:
			return new VpsCheckRate(VippieApplication.getSipManager()
					.getSiplinkManager());
		case 2:
			return new ResellerHttpCheckRate();
		case 3:
			return new HttpCheckRate();
		case 4:
			return new VippieHttpCheckRate();
		default:
			return null;
		}
	}

	private CallbackHandler createMessageSource() {
		// With 0 the default branch returns null, so no callback handler is held.
		switch (0) {
		case 1:
			return new VpsCallbackHandler();
		default:
			return null;
		}
	}

	private static PaymentProvider createPaymentProvider(Context context) {
		return null;
	}

	private ActivationHandler createActivationSource() {
		// With 0 the skip handler is used, so the activation source is never null.
		switch (0) {
		case 1:
			return new OperatorCodeActivationHandler();
		default:
			return new SkipActivationHandler();
		}
	}
}
