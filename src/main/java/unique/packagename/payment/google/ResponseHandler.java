package unique.packagename.payment.google;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import unique.packagename.payment.PaymentCodes.PurchaseState;

/**
 * Receives purchase state changes and forwards them to subclasses on the
 * handler's thread. Each subclass must implement the onPurchaseStateChanged method.
 */
public abstract class ResponseHandler {
    private static final Class[] SENDER_PARAM_TYPES = new Class[]{
            IntentSender.class, Intent.class, int.class, int.class, int.class};
    private Handler handler;
    
	public abstract void onPurchaseStateChanged(PurchaseState purchaseState,
			String skuName, long requestId, String devPayload);
    
    /**
     * Runs the callback on the handler's thread, not the caller's; handler must be non-null by
     * then.
     */
    void postPurchaseStateChanged(final PurchaseState purchaseState, final String skuName,
			final long requestId, final String payload) {
        handler.post(new Runnable() {
            public void run() {
                onPurchaseStateChanged(purchaseState, skuName, requestId, payload);
            }
        });
    }
}
