/*
 * Fetches the balance with an authenticated HTTP POST run as an HttpActionTask. check ignores its
 * trigger and data, and each call starts a new task. The task's buildRequest sets Basic
 * authorization and user-agent headers, and its deliverResult reads field 'bt' from the first
 * response string as JSON. updateBalance caches that text and pushes it to listeners. getBalance
 * returns null until the first successful response, and getBonuses returns null on every call.
 */
package unique.packagename.features.balance;

import com.jalvatra.util.LogFacade;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import android.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.AuthHelper;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.HttpResult;
import unique.packagename.util.StringUtils;

public class ResellerBalanceProvider
  implements BalanceProvider
{
  private CopyOnWriteArraySet<BalanceProvider.BalanceListener> listeners = new CopyOnWriteArraySet();
  private BalanceInfo balance;
  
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
    public IHttpAction createAction()
      {
        return HttpAction.ResellerBalance;
      }
      
      public HttpRequestBase buildRequest(IHttpAction action)
      {
        HttpRequestBase request = null;
        
        // The action URL is encoded before the POST is built; no body is set on the request.
        HttpPost httpPost = new HttpPost(StringUtils.encodeUrl(action.getUrl()));
        
        request = httpPost;
        if (request != null)
        {
          String credentials = AuthHelper.getAuthToken();
          String userAgent = AuthHelper.getClientInfo();
          
          
          // The token bytes use the platform default charset and are Base64-encoded with NO_WRAP,
          // because a header value must stay on one line.
          request.setHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
          request.setHeader("User-Agent", userAgent);
        }
        return request;
      }
      
      public void deliverResult(HttpResult result)
      {
        if (HttpResult.ResultCode.OK.equals(result.getCode()) && 
          result != null) {
          try
          {
            LogFacade.error("ResellerHttpBalance: ws response: " + result.getData()[0]);
            // Only the first data string is parsed. A reply without 'bt' leaves the cached balance
            // and the listeners untouched, and bad JSON is only logged.
            JSONObject json = new JSONObject(result.getData()[0]);
            if (json.has("bt"))
            {
              String sBalance = json.getString("bt");
              BalanceInfo balance = new BalanceInfo(sBalance, -1.0D, "");
              ResellerBalanceProvider.this.updateBalance(balance);
            }
          }
          catch (JSONException e)
          {
            LogFacade.error("ResellerHttpBalance: error parsing json from response" + e);
          }
        }
      }
    }.execute(new Void[0]);
  }
  
  private void updateBalance(BalanceInfo balance)
  {
    // The value is cached before listeners are notified, so a listener that calls getBalance
    // inside its callback sees the new value.
    this.balance = balance;
    for (BalanceProvider.BalanceListener listener : this.listeners) {
      listener.onBalanceChanged(balance);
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
