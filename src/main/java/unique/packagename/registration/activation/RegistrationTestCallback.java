/*
 * Receives the parsed delivery status from one SmsStateChecker request.
 */
package unique.packagename.registration.activation;

public interface RegistrationTestCallback {
	void onTestResult(String deviceId, SmsStateChecker.SmsStateResult smsStateResult);
}
