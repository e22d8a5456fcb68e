package unique.packagename.service.call;

/**
 * Checked exception used by the service layer.
 */
public class ServiceException extends Exception {

	/**
	 * Leaves the detail message null, so getMessage() returns null.
	 */
	public ServiceException() {
	}

	public ServiceException(String s) {
		super(s);
	}
}
