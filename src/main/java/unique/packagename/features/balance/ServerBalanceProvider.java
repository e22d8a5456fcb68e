/*
 * Fetches the balance through an HttpActionTask with the Balance action; no request building is
 * overridden here. check ignores its trigger and data. On an OK result, each returned string
 * becomes its own BalanceInfo and goes to listeners in order, so a single check can produce
 * several updates. Nothing is cached: getBalance returns a '-1' placeholder and getBonuses builds
 * a new BonusList on each call.
 */
package unique.packagename.features.balance;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.balance.bonus.BonusList;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.HttpResult;

public class ServerBalanceProvider
  implements BalanceProvider
{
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
    new HttpActionTask()
    {
		public IHttpAction createAction() {
			return HttpAction.Balance;
		}
      
		public void deliverResult(HttpResult result)
      {
        if (HttpResult.ResultCode.OK.equals(result.getCode()))
        {
          String[] data;
          // A result with no data strings notifies no one.
          int strings = (data = result.getData()).length;
          for (int i = 0; i < strings; i++)
          {
            String res = data[i];
            // Value -1 and an empty currency mark a balance that has text only.
            BalanceInfo bi = new BalanceInfo(res, -1.0D, "");
            ServerBalanceProvider.this.notifyBalanceChanged(bi);
          }
      }
    }}.execute(new Void[0]);
  }
  
  private void notifyBalanceChanged(BalanceInfo balanceInfo)
  {
    for (BalanceProvider.BalanceListener listener : this.listeners) {
      listener.onBalanceChanged(balanceInfo);
    }
  }
  
  public BalanceInfo getBalance()
  {
    return new BalanceInfo("-1", -1.0D, "");
  }
  
  public CopyOnWriteArrayList<BonusItem> getBonuses()
  {
    return new BonusList().getItems();
  }
}
