/*
 * Receives VippieChecker's events for one number check, called on its worker thread.
 */
package unique.packagename.features.search;

public interface UserSearchListener 
{
	public void onSearchStarted();
	public void onNonVippieNumber(String number);
	public void onUserFound(FoundUser user);
	public void onSearchFinished();
}
