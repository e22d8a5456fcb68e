package unique.packagename.payment;

/**
 * Interface to report payment status to interested parties.
 */
public interface PaymentListener {
}
