/*
 * Gets rates through a SiplinkManager instead of HTTP: checkRate forwards the number to the
 * client, and the client's command results reach anListener, which parses them into one RateInfo
 * for every registered listener. anListener is attached to the client whenever a listener is added
 * and detached once the last one is removed.
 */
package unique.packagename.features.rate;

import com.jalvatra.sip.SipChannel;
import com.jalvatra.sip.SiplinkManager;

import java.util.concurrent.CopyOnWriteArraySet;

import com.jalvatra.util.LogFacade;

/**
 *         Implementation that gets rate calculation from VPS Server
 */
public class VpsCheckRate implements CheckRate
{
    private SiplinkManager vpsClient;
    private CopyOnWriteArraySet<RateListener> listeners = new CopyOnWriteArraySet<CheckRate.RateListener>();
    /**
     * Contact events and command errors are ignored, so a failed lookup produces no callback.
     */
    private SiplinkManager.SiplinkListener anListener = new SiplinkManager.SiplinkListener()
    {
	@Override
	public void onCommandResult(SiplinkManager channel, SiplinkManager.SiplinkEventType result)
	{
	    SipChannel.ContactInfo info = SipChannel.ContactInfo.parse(result.toString());
	    RateInfo rateInfo = new RateInfo(info.sender, info.receiver, info.host, info.port);
	  
	    for (RateListener l : listeners)
	    {
		l.onRateInfo(rateInfo);
	    }
	}

	@Override
	public void onContactsEvent(SiplinkManager channel, String message)
	{
	}

	@Override
	public void onCommandError(SiplinkManager channel, String message)
	{
	}
    };

    public VpsCheckRate(SiplinkManager vpsClient)
    {
	LogFacade.debug("VPSCheckRate: <init>");
	this.vpsClient = vpsClient;
    }

    /**
     * Synchronized with removeListener so an add cannot interleave with a remove's empty check and
     * be left without anListener attached.
     */
    @Override
    public synchronized void addListener(RateListener l)
    {
	if (l != null)
	{
	    listeners.add(l);

	    if (vpsClient != null)
		vpsClient.addListener(anListener);
	}
    }

    @Override
    public synchronized void removeListener(RateListener l)
    {
	if (l != null)
	{
	    listeners.remove(l);

	    if (vpsClient != null && listeners.size() == 0) // if no more
							     // listeners don't
							     // receive updates
		vpsClient.removeListener(anListener);
	}
    }

    @Override
    public void checkRate(String sender, String receiver, String number)
    {
	try
	{
	    // Sender and receiver are not sent; with a null client the resulting NullPointerException
	    // is caught and logged like any other failure.
	    vpsClient.checkRate(number);
	} catch (Exception e)
	{
	    LogFacade.error(e);
	}
    }
}
