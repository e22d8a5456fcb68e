/*
 * Shows the call's encryption icon, refreshed by a background thread. startMonitoring starts one
 * SrtpMonitor for the call; every five seconds it has the call refresh a CallStatusIconProvider
 * and, unless the call is on hold or ended, posts it as message 0. The handler then sets the
 * indicator from getEncryptionIcon, and stopMonitoring interrupts the thread.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.media.audio.callstatus.CallStatusIconProvider;
import com.jalvatra.media.audio.callstatus.CallStatusIcons;
import com.jalvatra.sip.SipCall;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class CallSrtpContent extends ContentFrameLayout implements
		View.OnClickListener {
	
	private Thread monitorThread;
	/**
	 * There is no reset message here, so when the call goes on hold or ends, the last icon stays
	 * shown.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (indicator != null) {
					CallStatusIcons report = (CallStatusIcons) msg.obj;
					// The indicator becomes visible for any report, even one without an encryption
					// icon; only a non-null icon also replaces the image and shows the whole pane.
					indicator.setVisibility(View.VISIBLE);
					if (report != null) {
						Drawable icon = report.getEncryptionIcon(getContext());
						if (icon != null) {
							indicator.setImageDrawable(icon);
							setVisibility(View.VISIBLE);
							indicator.setVisibility(View.VISIBLE);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};
	private ImageView indicator;
	
	/**
	 * Constructors
	 */
	public CallSrtpContent(Context context) {
		super(context);
	}

	public CallSrtpContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		indicator = (ImageView) findViewById(R.id.call_srtp_indicator);
		indicator.setVisibility(View.INVISIBLE);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.calling_srtp_view;
	}
	
	@Override
	public void setCall(SipCall call) {
	}
	
	/**
	 * Public
	 */
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Synchronized with stopMonitoring; if a monitor is already running, the call passed here is
	 * ignored and only a warning is logged.
	 */
	public synchronized void startMonitoring(SipCall call) {
		if (monitorThread == null) {
			LogFacade.debug("CallSrtpContent Call Srtp monitor starting...");
			monitorThread = new Thread(new SrtpMonitor(call),
					SrtpMonitor.class.getName());
			monitorThread.start();
		} else {
			LogFacade
					.warning("CallSrtpContent Call Srtp monitor already started");
		}
	}

	/**
	 * Clearing the field after interrupt allows a restart at once, even while the old thread
	 * completes its current pass.
	 */
	public synchronized void stopMonitoring() {
		if (monitorThread != null) {
			LogFacade.debug("CallSrtpContent Call Srtp monitor stopping...");
			monitorThread.interrupt();
			monitorThread = null;
		}
	}
	
	/**
	 * Private
	 */
	private class SrtpMonitor implements Runnable {
		private final SipCall call;

		public SrtpMonitor(SipCall call) {

			this.call = call;
		}

		@Override
		public void run() {
			LogFacade.debug("CallSrtpContent Call Srtp monitor started");
			
			if (this.call != null) {
				pause();
				
				while (true) {

					if (shouldStop()) {
						break;
					}
					CallStatusIconProvider provider = new CallStatusIconProvider();
					call.refreshStatusIcons(provider);
					
					if(!call.isOnHold() && !call.isEnded()) {
						sendSrtpReport(provider);
					}
					
					pause();

					if (shouldStop()) {
						break;
					}
				}
			}
			LogFacade.debug("CallSrtpContent Call Srtp monitor stopped");
		}

		/**
		 * The interrupt flag is restored after a cut-short sleep because catching
		 * InterruptedException clears it, and shouldStop reads that flag.
		 */
		private void pause() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private void sendSrtpReport(CallStatusIcons report) {
			Message message = messageHandler.obtainMessage(0, report);
			messageHandler.sendMessage(message);
		}

		private boolean shouldStop() {
			return Thread.currentThread().isInterrupted();
		}
	}
}
