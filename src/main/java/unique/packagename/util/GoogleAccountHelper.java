/*
 * Returns the first Google account's name: null when there is no such account, the name when
 * EmailValidator accepts it, and an empty string otherwise.
 */
package unique.packagename.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccountHelper {
	public static String getAccountName(Context context) {
		AccountManager manager = AccountManager.get(context);
		Account account = getFirstGoogleAccount(manager);

		if (account == null){
			return null;
		}

		String username = account.name;
		if (EmailValidator.isValid(username)) {
			return username;
		}

		return "";
	}

	private static Account getFirstGoogleAccount(AccountManager manager) {
		Account[] accounts = manager.getAccountsByType("com.google");
		return (accounts.length > 0) ? accounts[0] : null;
	}
}
