/*
 * Receives a fetched text resource on the requesting background thread.
 */
package unique.packagename.features.resource;

public interface ResourceCallback {

	public void onResource(String resource);
}
