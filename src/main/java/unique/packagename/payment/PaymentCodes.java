/*
 * Converts integer codes to response and purchase state constants by position, falls back on bad
 * codes, and holds a shared request id.
 */
package unique.packagename.payment;

public class PaymentCodes {
	public enum ResponseCode {
        /**
         * Codes map by position, so reordering or inserting constants changes what each integer
         * means.
         */
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        public static ResponseCode fromOrdinal(int ordinal) {
            ResponseCode[] values = ResponseCode.values();
            // Example: 2 gives RESULT_SERVICE_UNAVAILABLE, while -1 or 7 fall through to
            // RESULT_ERROR.
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            // Called with unexpected ordinal value, this should not happen.
            return RESULT_ERROR;
        }
    }
	
	public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED, FAILED, INVALID_PRODUCT, VERIFICATION_FAILED;

        public static PurchaseState fromOrdinal(int ordinal) {
            PurchaseState[] values = PurchaseState.values();
            // Codes outside 0 to 5 yield CANCELED instead.
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
            // Called with unexpected ordinal value, this should not happen.
            return CANCELED;
        }
    }
	
	public static long requestId = -1;
}
