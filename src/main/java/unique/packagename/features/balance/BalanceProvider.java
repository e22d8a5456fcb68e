/*
 * Contract for balance sources: callers add listeners, call check with a trigger, and read the
 * last balance or bonuses, while sources push changes to the listeners.
 */
package unique.packagename.features.balance;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

public abstract interface BalanceProvider
{
  public abstract void addListener(BalanceListener listener);
  
  public abstract BalanceInfo getBalance();
  
  public abstract CopyOnWriteArrayList<BonusItem> getBonuses();

  /**
   * Each implementation decides per trigger what to do; data holds extra strings, such as response
   * lines passed with ON_REGISTRATION.
   */
  public abstract void check(BalanceTrigger trigger, String... data);
  
  public abstract void removeListener(BalanceListener listener);
  
  
  public static abstract interface BalanceListener
  {
    public abstract void onBalanceChanged(BalanceInfo balanceInfo);
    
    public abstract void onBonusesChanged(CopyOnWriteArrayList<BonusItem> bonuses);
  }
    
  public static enum BalanceTrigger
  {
    ON_REGISTRATION,REFRESH;
  }
}
