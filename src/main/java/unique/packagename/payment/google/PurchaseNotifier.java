package unique.packagename.payment.google;

import android.content.Context;
import unique.packagename.payment.PaymentCodes.PurchaseState;

/**
 * Helper class that forwards purchase events to the registered response handler.
 */
public class PurchaseNotifier {
	private static ResponseHandler listener;

	/**
	 * Sends an event that indicates that a purchase for the given product has
	 * changed to the specified state.
	 */
	public static void notifyPurchaseStateChanged(Context context,
			final PurchaseState purchaseState, final String skuName,
			String signedData, 
			final long purchaseTime, final String developerPayload) {
		// A new thread per call means two quick notifications may reach the handler in either
		// order.
		new Thread(new Runnable() {
			public void run() {
		        /*
		         * Post purchase notification on a separate thread to prevent the
		         * calling thread from blocking.
		         */
				synchronized (PurchaseNotifier.class) {
					// Reading listener under the class lock; with no listener the event is
					// dropped.
					if (listener != null)
						listener.postPurchaseStateChanged(purchaseState,
								skuName, purchaseTime, developerPayload);
				}
			}
		}).start();
	}

}
