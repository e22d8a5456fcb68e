/*
 * Remembers the number of the last search hit and the SIP value paired with it, so a later check
 * of the same number can be answered from memory. The marker strings "sip_not_found" and
 * "non_vippie_user" sit in lastSipNumber beside real ids. The state is shared through synchronized
 * methods.
 */
package unique.packagename.features.search;

import com.jalvatra.util.LogFacade;

import unique.packagename.sip.SipContactsSynchronizationManager;

/**
 * Remembers last user found with search.
 * */
public class LastSearchUser
{
	private String lastNumber;
	private String lastSipNumber = "sip_not_found";
	/**
	 * Starts true, so isSearchInProgress reports true until someone calls
	 * setSearchInProgress(false).
	 */
	private boolean searchInProgress = true;
	
	private void setSipNumber(String sipNumber)
	{
		LogFacade.debug(String.format("LastSearchUser: sipNumber changed form %s to %s", lastSipNumber, sipNumber)); 
		lastSipNumber = sipNumber;
	}

	public synchronized void rememberNonVippieNumber(String number)
  {
	  // Non-Vippie numbers are stored digits only: "+48 12-3" becomes "48123".
	  lastNumber = digitsOnly(number);
	  setSipNumber("non_vippie_user");   
  }

	private String digitsOnly(String number)
  {
	  return number.replaceAll("\\D", "");
  }

	public synchronized void rememberUser(FoundUser user)
	{
		// A null user or id 0 resets the SIP value to "sip_not_found" but keeps lastNumber from
		// before.
		if (user == null || user.getId() == 0)
		{
			setSipNumber("sip_not_found");
			return;
		}
		
		setSipNumber(String.valueOf(user.getId()));

		// The server's phone number is stored as given, without the digit stripping used for
		// non-Vippie numbers.
		lastNumber = user.getPhoneNumber();		
	}
	
	public synchronized String getSipFor(String number)
	{
		String search = SipContactsSynchronizationManager.prepareNumber(number);
		
		// Only an exact match between the prepared input and the stored number returns the
		// remembered value; anything else, including nothing stored yet, gives "sip_not_found".
		if (search.equals(lastNumber))
		{
			return lastSipNumber;
		}
		
		return "sip_not_found";
	}

	public synchronized boolean isSearchInProgress()
  {
		LogFacade.debug("LastSearchUser: search in progress?: " + searchInProgress); 
	  return searchInProgress;
  }

	public synchronized void setSearchInProgress(boolean flag)
	{
		LogFacade.debug("LastSearchUser: set search in progress to: " + flag); 
		this.searchInProgress = flag;
	}

	public boolean hasResultFor(String phoneNumerYouEnteredInMyCallField)
  {
		String number = digitsOnly(phoneNumerYouEnteredInMyCallField);
	  // Not synchronized: each getSipFor call locks on its own. The result is true for any
	  // remembered id or for "non_vippie_user".
	  boolean result = !getSipFor(number).equals("sip_not_found") || getSipFor(number).equals("non_vippie_user");
	  LogFacade.debug("LastSearchUser: already have result for nubmer: " + number + " :"  + result); 
	  return result;
  }
}
