/*
 * Caches the latest call list and active call reported by the SIP controller. onCalls can be
 * called on any thread. It posts the update to a Handler, so the fields are written and the hooks
 * run on the thread whose Looper created the holder. The first update runs onFirstCalls and calls
 * notifyAll on lock; every update, including the first, then runs onCallsUpdated. setListening
 * attaches or detaches the holder from the controller.
 */
package unique.packagename.sip;

import android.os.Handler;

import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.NoOpSipListener;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipController.SipControllerException;
import com.jalvatra.util.LogFacade;

import java.util.Arrays;

import unique.packagename.VippieApplication;

public class SipCallsStateHolder extends NoOpSipListener {

	private SipCall[] calls;
	private Handler handler = new Handler();
	private SipCall activeCall;
	private boolean notified = false;
	private final Object lock = new Object();

	@Override
	public void onCalls(final SipCall[] calls, final SipCall activeCall) {
		// The parameters are final so the posted Runnable can capture them; onCalls returns before
		// the update is applied.
		handler.post(new Runnable() {

			@Override
			public void run() {
				LogFacade.verbose(String.format(
						"SipCallsManagerStateHolder.onCalls: %s active:%s",
						Arrays.toString(calls), activeCall));
				SipCallsStateHolder.this.calls = calls;
				SipCallsStateHolder.this.activeCall = activeCall;
				// notified is read and written only inside the posted Runnable, so onFirstCalls
				// runs for just one update per holder.
				if (!notified) {
					notified = true;
					onFirstCalls(calls, activeCall);
					synchronized (lock) {
						lock.notifyAll();
					}
				}
				onCallsUpdated(calls, activeCall);
			}

		});
	}

	/**
	 * Returns null before the first posted update has run.
	 */
	public SipCall getActiveCall() {
		return activeCall;
	}

	protected void onFirstCalls(SipCall[] calls, SipCall activeCall){
		
	}

	protected void onCallsUpdated(SipCall[] calls, SipCall activeCall){
		
	}
	
	/**
	 * The controller is looked up on every call, so it must be available when listening is
	 * switched on or off.
	 */
	public void setListening(boolean listen) {
		final SipController controller = VippieApplication.getSipManager()
				.getSipController();
		if (listen) {
			controller.addListener(this);
		} else {
			controller.removeListener(this);
		}
	}

	public void unregisterListener() throws SipControllerException {
		VippieApplication.getSipManager()
				.getSipController().removeListener(this);
	}

}
