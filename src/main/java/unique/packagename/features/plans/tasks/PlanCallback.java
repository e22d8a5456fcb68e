/*
 * Callback with two outcomes, success or error, each given a result string.
 */
package unique.packagename.features.plans.tasks;

public interface PlanCallback {
	void onSuccess(String result);

	void onError(String result);
}
