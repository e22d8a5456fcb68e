package unique.packagename.features;

import android.content.Context;

import unique.packagename.activation.ActivationHandler;
import unique.packagename.features.balance.BalanceProvider;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.payment.PaymentProvider;

/**
 * Access point for optional features. Any getter may return null when a feature is not configured,
 * so callers must check before use.
 */
public interface FeatureProvider {

	/**
	 * Get location source.
	 * 
	 * @return the location source or <code>null</code>
	 */
	public GeolocationManager getLocationSource();

	/**
	 * Get balance source.
	 * 
	 * @return the balance source or <code>null</code>
	 */
	public BalanceProvider getBalanceProvider();

	/**
	 * Get presence source.
	 * 
	 * @return the presence source or <code>null</code>
	 */
	public CheckRate getCheckRate();

	/**
	 * Create a payment provider for the given context
	 * 
	 * @param context
	 *            context to use for payment provider.
	 * @return the payment provider or <code>null</code> if no payment
	 *         provider exists
	 */
	public PaymentProvider getPaymentProvider(Context context);

	/**
	 * Get activation handler.
	 * 
	 * @return the activation handler or <code>null</code>
	 */
	public ActivationHandler getActivationSource();

}
