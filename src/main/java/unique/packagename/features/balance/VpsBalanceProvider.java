/*
 * Gets the balance from SiplinkManager events instead of HTTP. The inner SiplinkListener is
 * attached to the client when the first balance listener is added, and it is detached when the
 * last one is removed; registered tracks which state holds. REFRESH asks the client for account
 * state. Balance text arrives through onContactsEvent, which caches it and forwards it to every
 * listener.
 */
package unique.packagename.features.balance;

import com.jalvatra.sip.SiplinkManager;
import com.jalvatra.util.LogFacade;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.features.balance.bonus.BonusItem;

public class VpsBalanceProvider
  implements BalanceProvider
{
  private SiplinkManager.SiplinkListener listener = new SiplinkManager.SiplinkListener()
  {
    public void onCommandError(SiplinkManager sender, String error) {}
    
    public void onContactsEvent(SiplinkManager sender, String balance)
    {
      // Only text arrives, so the value is -1 and the currency is empty; the field is set before
      // notifying, so getBalance called inside a callback sees it.
      BalanceInfo bi = new BalanceInfo(balance, -1.0D, "");
      VpsBalanceProvider.this.balance = bi;
      for (BalanceProvider.BalanceListener balanceListener : VpsBalanceProvider.this.listeners) {
        balanceListener.onBalanceChanged(VpsBalanceProvider.this.balance);
      }
    }

    @Override
    public void onCommandResult(SiplinkManager sender, SiplinkManager.SiplinkEventType result)
    {
    }
  };
  
  private CopyOnWriteArraySet<BalanceProvider.BalanceListener> listeners = new CopyOnWriteArraySet();
  /**
   * True while the inner listener is attached to sipClient; it keeps the listener from being
   * attached twice.
   */
  private boolean registered = false;
  private SiplinkManager sipClient;
  private BalanceInfo balance = null;
  
  public VpsBalanceProvider(SiplinkManager client)
  {
    LogFacade.debug("VPSBalance: <init>");
    this.sipClient = client;
  }
  
  public void addListener(BalanceProvider.BalanceListener listener)
  {
    if (listener != null)
    {
      this.listeners.add(listener);
      // With a null client, balance listeners are stored but no events ever reach them.
      if ((this.sipClient != null) && (!this.registered)) {
        this.sipClient.addListener(this.listener);
        this.registered = true;
      }
    }
  }
  
  public void removeListener(BalanceProvider.BalanceListener listener)
  {
    if (listener != null)
    {
      this.listeners.remove(listener);
      if ((this.sipClient != null) && (this.registered)) {
        if (this.listeners.size() == 0) {
          this.sipClient.removeListener(this.listener);
          this.registered = false;
        }
      }
    }
  }
  
  public void check(BalanceProvider.BalanceTrigger trigger, String... info)
  {
	  switch(trigger) {
	  case REFRESH: 
		  LogFacade.debug("VPSBalance check(): ask VPS for balance after call end");
          try
          {
            // Nothing is read back from this call; only onContactsEvent updates the balance.
            this.sipClient.getAccountState();
          }
          catch (SiplinkManager.SiplinkException e)
          {
            LogFacade.error("VPSBalance.check Problem with retrieving account state", e);
          }
          break;
	  default:
		  break;
	  }

  }
  
  public BalanceInfo getBalance()
  {
    return this.balance;
  }
  
  public CopyOnWriteArrayList<BonusItem> getBonuses()
  {
    return null;
  }
}
