/*
 * Contract for rate lookups: callers register RateListener objects, call checkRate, and receive
 * each result as an immutable RateInfo through onRateInfo.
 */
package unique.packagename.features.rate;

public interface CheckRate
{
    public class RateInfo
    {
	public final String destination;
	public final String rate;
	public final String duration;
	public final String prefix;
	public final String smsRate;

	/**
	 * Constructors are package-private, so only implementations in this package create RateInfo;
	 * this form stores "-1" as smsRate.
	 */
	RateInfo(String destination, String rate, String duration, String prefix)
	{
	    super();
	    this.destination = destination;
	    this.rate = rate;
	    this.duration = duration;
	    this.prefix = prefix;
	    this.smsRate = "-1"; // no SMS rate given
	}

	RateInfo(String destination, String rate, String smsRate, String duration, String prefix)
	{
	    super();
	    this.destination = destination;
	    this.rate = rate;
	    this.duration = duration;
	    this.prefix = prefix;
	    this.smsRate = smsRate;
	}
	
	@Override
	public String toString()
	{
	    return "RateInfo [mDestination=" + destination + ", mRate=" + rate + ", mSmsRate=" + smsRate
		    + ", mDuration=" + duration + ", mPrefix=" + prefix + "]";
	}
    }

    public interface RateListener
    {
	public void onRateInfo(RateInfo info);
    }
    
    public void addListener(RateListener l);

    public void removeListener(RateListener l);
    
    /**
     * Results come back through the listeners rather than a return value; the HTTP and VPS
     * implementations read only number.
     */
    public void checkRate(String sender, String receiver, String number);
}
