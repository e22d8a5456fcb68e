/*
 * Fetches balance and bonuses in one JSON response from a POST to balance.ashx at the SIP server
 * URL, run on a new thread. A fetch starts on the REFRESH trigger or when a getter finds nothing
 * cached. parseResponse passes the object to the bonus parser first and then to the balance
 * parser, and each stores its result and notifies listeners on that background thread. The getters
 * return whatever is stored at call time, so they can return null or no items while a fetch they
 * started is still running.
 */
package unique.packagename.features.balance;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.balance.bonus.BonusList;
import unique.packagename.http.FastPostHttp;

public class VippieBalanceProvider
  implements BalanceProvider
{
  /**
   * Built once, when the class loads, from the server URL as it is at that moment.
   */
  private static final String balanceUrl = PJSIPWrapper.getServerUrl() + "/balance.ashx";
  /**
   * Monitor for balance, which is written on the fetch thread and read by getBalance.
   */
  private final Integer lock = Integer.valueOf(0);
  private BalanceInfo balance = null;
  private BonusList bonusProvider = new BonusList();
  private CopyOnWriteArraySet<BalanceProvider.BalanceListener> listeners = new CopyOnWriteArraySet();
  
  public void addListener(BalanceProvider.BalanceListener listener)
  {
    if (listener != null) {
      this.listeners.add(listener);
    }
  }
  
  public void removeListener(BalanceProvider.BalanceListener listener)
  {
    if (listener != null) {
      this.listeners.remove(listener);
    }
  }
  
  public void check(BalanceProvider.BalanceTrigger trigger, String... info)
  {
	  switch (trigger) {
	  case REFRESH: 
		  fetchBalance();
	      return;
	  default:
	      return;
	  }
   
  }
  
  private void fetchBalance()
  {
    // Each call starts its own thread, so repeated triggers can run several fetches at once and
    // notify listeners in any order.
    new Thread()
    {

      public void run()
      {
        FastPostHttp fastPost = new FastPostHttp();
        Settings settings = VippieApplication.getSettings();
        
        List<NameValuePair> params = new ArrayList(2);
        params.add(new BasicNameValuePair("l", settings.getLogin()));
        // Two form fields: 'l' from the login setting and 'p' from the server setting.
        params.add(new BasicNameValuePair("p", settings.getServer()));
        
        String response = fastPost.post(params, VippieBalanceProvider.balanceUrl);
        VippieBalanceProvider.this.parseResponse(response);
      }
    }.start();
  }
  
  private void parseResponse(String response)
  {
    try
    {
      LogFacade.debug("VippieBalance: " + response);
      JSONObject obj = new JSONObject(response);
      // Bonus errors are caught inside parseBonuses, so balance parsing still runs; invalid JSON
      // skips both steps and is only logged.
      parseBonuses(obj);
      parseBalance(obj);
    }
    catch (JSONException e)
    {
      LogFacade.error("VippieBalance error parsing webapi balance response", e);
    }
  }
  
  private void parseBalance(JSONObject obj)
  {
    try
    {
      String balanceText = obj.getString("bt");
      // All three fields must be present and 'bv' must be numeric; any failure skips both the
      // cache update and the notification.
      double balanceValue = obj.getDouble("bv");
      String currencyCode = obj.getString("bc");
      BalanceInfo info = new BalanceInfo(balanceText, balanceValue, currencyCode);
      synchronized (this.lock)
      {
        this.balance = info;
      }
      notifyBalanceChanged(info);
    }
    catch (JSONException e)
    {
      LogFacade.error("VippieBalance error parsing balance response", e);
    }
  }
  
  private void parseBonuses(JSONObject obj)
  {
    try
    {
      this.bonusProvider.load(obj);
      notifyBonusListeners(this.bonusProvider.getItems());
    }
    catch (JSONException e)
    {
      LogFacade.error("VippieBalance error parsing bonus info", e);
    }
  }
  
  private void notifyBonusListeners(CopyOnWriteArrayList<BonusItem> bonuses)
  {
    for (BalanceProvider.BalanceListener listener : this.listeners) {
      listener.onBonusesChanged(bonuses);
    }
  }
  
  private void notifyBalanceChanged(BalanceInfo balance)
  {
    for (BalanceProvider.BalanceListener listener : this.listeners) {
      listener.onBalanceChanged(balance);
    }
  }
  
  public BalanceInfo getBalance()
  {
    if (this.balance == null) {
      fetchBalance();
    }
    synchronized (this.lock)
    {

      return this.balance;
    }
  }
  
  public CopyOnWriteArrayList<BonusItem> getBonuses()
  {
    // An empty bonus list starts a fetch, but the call returns the items loaded so far.
    if (this.bonusProvider.getCount() < 1) {
      fetchBalance();
    }
    return this.bonusProvider.getItems();
  }
}
