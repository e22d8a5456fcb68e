/*
 * Reads the balance from the funds line of a registration response instead of making a separate
 * request. On ON_REGISTRATION, check scans the given strings, formats amount and currency, and
 * pushes the text to listeners. On REFRESH it unregisters and registers the account again. No
 * balance is kept, so getBalance returns a '-1' placeholder and getBonuses returns null.
 */
package unique.packagename.features.balance;

import com.jalvatra.util.LogFacade;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;

public class PortaBalanceProvider
  implements BalanceProvider
{
  private CopyOnWriteArraySet<BalanceProvider.BalanceListener> listeners = new CopyOnWriteArraySet();
  /**
   * Group 1 is the amount, made of digits and dots; group 2 is the currency token after
   * 'currency:'.
   */
  private static final Pattern balancePattern = Pattern.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");
  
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
    switch (trigger)
    {
    case ON_REGISTRATION:
    
        String balance = extractBalance(info);
        if (balance != null) {
          // Only text is known, so the value is -1 and the currency code is empty; nothing is
          // cached, so getBalance never returns this.
          notifyBalanceChanged(new BalanceInfo(balance, -1.0D, ""));
        }

        LogFacade.debug(String.format("PortaBalance check() Balance on registration results: %s", new Object[] { balance }));
      break;
    case REFRESH:
      LogFacade.debug("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
      
      VippieApplication.unregister();
      VippieApplication.register();
      break;
    default:
      break;
    }
  }
  
  private void notifyBalanceChanged(BalanceInfo balanceInfo)
  {
    for (BalanceProvider.BalanceListener listener : this.listeners) {
      listener.onBalanceChanged(balanceInfo);
    }
  }
  
  // Looks for the funds line in the register response and formats it as "amount currency"
  private String extractBalance(String[] registerResponse)
  {
    // The first matching line wins, null entries are skipped, and null is returned when no line
    // matches, so nothing is sent to listeners.
    for (String line : registerResponse)
    {
      if (line == null) {
        continue;
      }
      Matcher m = balancePattern.matcher(line);
      if (m.find())
      {
        double number = 0.0D;
        try
        {
          // The regex also accepts text such as '1.2.3', which fails to parse; number then stays 0
          // and the text reads '0.00' plus the currency.
          number = Double.parseDouble(m.group(1));
        }
        catch (Exception e) {}
        String currency = m.group(2);
        
        // Example: 'available-funds:12.5 currency:EUR' becomes '12.50 EUR', with DecimalFormat
        // rounding to two places.
        DecimalFormat df = new DecimalFormat("0.00");
        return String.format("%s %s", new Object[] { df.format(number), currency });
      }
    }
    return null;
  }
  
  public BalanceInfo getBalance()
  {
    return new BalanceInfo("-1", -1.0D, "");
  }
  
  public CopyOnWriteArrayList<BonusItem> getBonuses()
  {
    return null;
  }
}
