package unique.packagename.payment;

public abstract class PaymentProvider {
	
	/**
	 * May be null before setListener or after clearListener, so uses must check it.
	 */
	protected PaymentListener listener;

	/**
	 * @return true if payment functionality is supported on user's device
	 */
	public abstract boolean isSupported();

	/**
	 * Initiates purchase of product
	 * 
	 * @param productType
	 *            Type of product to purchase
	 */
	public abstract void purchase(ProductType productType);

	/**
	 * Sets callback listener
	 * 
	 * @param listener
	 *            Listener to callbacks from payment provider
	 */
	public void setListener(PaymentListener listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	/**
	 * Subclasses that override this should still clear the listener.
	 */
	public void release() {
		clearListener();
	}
	
	public enum ProductType {
		RECHARGE
	}

}
