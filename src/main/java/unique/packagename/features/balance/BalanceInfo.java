/*
 * Holds one balance reading as display text, numeric value and currency code, all fixed at
 * construction.
 */
package unique.packagename.features.balance;

public class BalanceInfo
{
  public final String balanceText;
  public final double balanceValue;
  public final String currencyCode;
  
  public BalanceInfo(String text, double value, String code)
  {
    this.balanceText = text;
    this.balanceValue = value;
    this.currencyCode = code;
  }
}
