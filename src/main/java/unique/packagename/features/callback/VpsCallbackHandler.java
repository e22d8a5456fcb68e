/*
 * Fixes the callback URL once, at construction, taking a preset device value or else building it
 * from the username setting.
 */
package unique.packagename.features.callback;

import com.jalvatra.util.LogFacade;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.util.DeviceInfo;

public class VpsCallbackHandler
  implements CallbackHandler
{
  private final String callbackUrl;
  private CopyOnWriteArraySet<CallbackHandler.ICallbackListener> listeners = new CopyOnWriteArraySet();
  
  public VpsCallbackHandler()
  {
    LogFacade.debug("VPSCallback: <init>");
    
    // A preset callback url wins over the one built from the settings
    if (DeviceInfo.customCallbackUrl != null) {
      this.callbackUrl = DeviceInfo.customCallbackUrl;
    } else {
      // The username setting is used as the host, and the URL ends in '?' ready for a query
      // string.
      this.callbackUrl = ("http://" + VippieApplication.getSettings().getUsername() + "/vsservices/callback.aspx?");
    }
  }
}
