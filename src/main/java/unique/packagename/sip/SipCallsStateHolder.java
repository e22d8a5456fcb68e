package unique.packagename.sip;

import android.os.Handler;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.NoOpSipListener;
import com.jalvatra.sip.SipController;
import com.jalvatra.sip.SipController.SipControllerException;
import com.jalvatra.util.LogFacade;

import java.util.Arrays;

import unique.packagename.VippieApplication;

public class SipCallsStateHolder extends NoOpSipListener {

	private ISipCall[] calls;
	/**
	 * Bound to the looper of the constructing thread; calls and activeCall are written only there.
	 */
	private Handler handler = new Handler();
	private ISipCall activeCall;
	private boolean notified = false;
	private final Object lock = new Object();

	@Override
	public void onCalls(final ISipCall[] calls, final ISipCall activeCall) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				LogFacade.verbose(String.format(
						"SipCallsManagerStateHolder.onCalls: %s active:%s",
						Arrays.toString(calls), activeCall));
				SipCallsStateHolder.this.calls = calls;
				SipCallsStateHolder.this.activeCall = activeCall;
				// onFirstCalls runs once, before onCallsUpdated for the same snapshot, and then
				// wakes threads waiting on lock.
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

	public ISipCall getActiveCall() {
		return activeCall;
	}

	protected void onFirstCalls(ISipCall[] calls, ISipCall activeCall){
		
	}

	protected void onCallsUpdated(ISipCall[] calls, ISipCall activeCall){
		
	}
	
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
				.getSipController().unregister(this);
	}

}
