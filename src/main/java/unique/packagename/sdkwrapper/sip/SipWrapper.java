/*
 * Adapts the SIP manager to ISipListener callbacks: register, unregister and close go straight to
 * static VippieApplication calls, and each ISipListener is wrapped in a SipManagerListener that
 * forwards only registration results and ignores the other events. The map keeps one wrapper per
 * listener so that the exact wrapper object can later be removed from the SIP manager.
 */
package unique.packagename.sdkwrapper.sip;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipManager.SipManagerListener;

import java.util.HashMap;

import unique.packagename.VippieApplication;

public class SipWrapper implements ISipWrapper {

	private HashMap<ISipListener, SipManagerListener> listeners = new HashMap<ISipListener, ISipManager.SipManagerListener>();
	
	@Override
	public void register() {
		VippieApplication.register();
	}

	@Override
	public void unregister() {
		VippieApplication.unregister();
	}

	@Override
	public void registerListener(final ISipListener listener) {
		
		SipManagerListener sipListener = new SipManagerListener() {
			
			@Override
			public void onReady(ISipManager aSipManager) {
			}
			
			@Override
			public void onRegistrationStarted(ISipManager aSipManager) {
			}
			
			@Override
			public void onRegistrationResult(ISipManager aSipManager, int aCode,
					int aStateEx, String aReason) {
				listener.onRegistrationResult(aCode, aStateEx, aReason);
				
			}
			
			@Override
			public void onOpen(ISipManager aSipManager) {
			}
			
			@Override
			public void onClose(ISipManager aSipManager) {
			}
			
		};
		
		// Registering the same listener again replaces its wrapper; the old wrapper is removed
		// from the manager first, so results are not delivered twice.
		SipManagerListener previous = listeners.put(listener, sipListener);
		if(previous != null)
		{
			VippieApplication.getSipManager().removeListener(previous);
		}
		VippieApplication.getSipManager().addListener(sipListener);

	}

	@Override
	public void unregisterListener(ISipListener listener) {
		SipManagerListener sipListener = listeners.get(listener);
		// A listener that was never registered is ignored.
		if(sipListener != null)
		{
			VippieApplication.getSipManager().removeListener(sipListener);
			listeners.remove(listener);
		}
		
	}

	@Override
	public void close() {
		VippieApplication.exitApp();
		
	}
}
