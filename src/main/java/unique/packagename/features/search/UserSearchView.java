/*
 * Screen fed by UserSearch: one show method per query type, showNoResults for an empty reply, and
 * refreshView after avatar fetches, called from background threads.
 */
package unique.packagename.features.search;

import java.util.ArrayList;

public interface UserSearchView
{
	void showEmailResults(ArrayList<FoundUser> foundUsers);
	void showPhoneResults(ArrayList<FoundUser> foundUsers);
	void showUsernameResults(ArrayList<FoundUser> foundUsers);
	void showQueryResults(ArrayList<FoundUser> foundUsers);
	void showUser(FoundUser foundUser);
	void showNoResults();
	
	void refreshView();
}
