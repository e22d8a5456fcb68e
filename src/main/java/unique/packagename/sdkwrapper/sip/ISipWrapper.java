/*
 * Declares SIP registration control, a close call, and adding or removing ISipListener instances.
 */
package unique.packagename.sdkwrapper.sip;

public interface ISipWrapper {

	public void register();
	public void unregister();
	public void close();
	
	public void registerListener(ISipListener listener);
	public void unregisterListener(ISipListener listener);
	
}
