/*
 * Shows a call-quality icon that a background thread refreshes. startMonitoring starts one
 * QualityMonitor thread for a call; every five seconds it has the call fill a
 * CallStatusIconProvider and posts either that report (message 0) or a reset (message 1, when the
 * call is on hold or ended) to a handler that updates the indicator. stopMonitoring interrupts the
 * thread, which the loop checks around each pause.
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

public class CallQualityContent extends ContentFrameLayout implements
		View.OnClickListener {
	private Thread monitorThread;
	/**
	 * Built with the no-argument Handler constructor, so messages run on the constructing thread's
	 * looper and the view is touched there, not on the monitor thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (indicator != null) {
					CallStatusIcons report = (CallStatusIcons) msg.obj;
					// An unknown or missing quality still makes the indicator visible, keeping
					// whatever drawable it last had.
					if (report != null && report.isQualityKnown()) {
						Drawable icon = report.getQualityIcon(getContext());
						if (icon != null) {
							indicator.setImageDrawable(icon);
							indicator.setVisibility(View.VISIBLE);
						}
					} else {
						indicator.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 1:
				if (indicator != null) {
					indicator.setVisibility(View.INVISIBLE);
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
	public CallQualityContent(Context context) {
		super(context);
	}

	public CallQualityContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		indicator = (ImageView) findViewById(R.id.call_quality_indicator);
		// Hidden until the first report, about five seconds after monitoring starts.
		indicator.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected int getContentLayout() {
		return R.layout.calling_quality_view;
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
	 * Synchronized with stopMonitoring so the null check and thread creation cannot interleave; a
	 * second start while one runs only logs a warning and ignores its call.
	 */
	public synchronized void startMonitoring(SipCall call) {
		if (monitorThread == null) {
			LogFacade.debug("CallQualityContent Call quality monitor starting...");
			monitorThread = new Thread(new QualityMonitor(call),
					QualityMonitor.class.getName());
			monitorThread.start();
		} else {
			LogFacade
					.warning("CallQualityContent Call quality monitor already started");
		}
	}

	/**
	 * Clearing the field right after interrupt lets a new start begin at once, even while the old
	 * thread finishes its current pass.
	 */
	public synchronized void stopMonitoring() {
		if (monitorThread != null) {
			LogFacade.debug("CallQualityContent Call quality monitor stopping...");
			monitorThread.interrupt();
			monitorThread = null;
		}
	}
	
	/**
	 * 	Private
	 */
	private class QualityMonitor implements Runnable {
		private final SipCall call;

		public QualityMonitor(SipCall call) {
			this.call = call;
		}

		@Override
		public void run() {
			LogFacade.debug("CallQualityContent Call quality monitor started");
			if (this.call != null) {
				pause();
				while (true) {
					if (shouldStop()) {
						break;
					}
					CallStatusIconProvider provider = new CallStatusIconProvider();
					call.updateStatusIcons(provider); 
					if(call.isOnHold() || call.isEnded()) {
						sendResetMessage();						
					} else {
						sendQualityReport(provider);
					}
					pause();
					if (shouldStop()) {
						break;
					}
				}
			}
			LogFacade.debug("CallQualityContent Call quality monitor stopped");
		}

		/**
		 * Catching InterruptedException clears the interrupt flag, so it is set again here;
		 * otherwise shouldStop would never see the stop request.
		 */
		private void pause() {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private void sendQualityReport(CallStatusIcons report) {
			Message message = messageHandler.obtainMessage(0, report);
			messageHandler.sendMessage(message);
		}
		
		private void sendResetMessage() {
			Message message = messageHandler.obtainMessage(1);
			messageHandler.sendMessage(message);
		}

		private boolean shouldStop() {
			return Thread.currentThread().isInterrupted();
		}
	}
}
