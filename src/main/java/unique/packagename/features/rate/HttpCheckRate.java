/*
 * Looks up a call rate over HTTP: checkRate starts an HttpActionTask whose action is
 * HttpAction.CheckRate with the number as its only parameter, and an OK result becomes one
 * RateInfo for every registered listener. Results with any other code are dropped without a
 * callback.
 */
package unique.packagename.features.rate;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.http.HttpAction;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.HttpActionTask;
import unique.packagename.http.HttpResult;

import com.jalvatra.util.LogFacade;

public class HttpCheckRate implements CheckRate
{
    /**
     * Copy-on-write set, so listeners added or removed during a notification do not disturb the
     * loop, and a listener added twice is stored once.
     */
    private CopyOnWriteArraySet<RateListener> listeners = new CopyOnWriteArraySet<CheckRate.RateListener>();

    @Override
    public void addListener(RateListener l)
    {
	if (l != null)
	    listeners.add(l);
    }

    @Override
    public void removeListener(RateListener l)
    {
	if (l != null)
	    listeners.remove(l);
    }

    @Override
    public void checkRate(String sender, String receiver, final String number)
    {
	LogFacade.debug("HttpCheckRate: check for number=" + number);
	new HttpActionTask()
	{
	    @Override
	    public IHttpAction createAction()
	    {
		IHttpAction action = HttpAction.CheckRate;
		action.setParams(new String[] { number });
		return action;
	    }

	    @Override
	    public void deliverResult(HttpResult result)
	    {
		if (HttpResult.ResultCode.OK.equals(result.getCode())){
		    notifyRate(result.getData());
		}
	    }
	}.execute();

    }
    
    /**
     * Reads destination from data[0] and rate from data[1]; duration and prefix stay null and
     * smsRate becomes "-1" through the four-argument constructor.
     */
    private void notifyRate(String[] data)
    {
	String destination = data[0];
	String rate = data[1];
	RateInfo info = new RateInfo(destination, rate, null, null);

	for (RateListener l : listeners)
	{
	    l.onRateInfo(info);
	}
    }
}
