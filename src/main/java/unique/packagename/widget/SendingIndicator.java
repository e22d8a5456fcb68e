/*
 * An ImageView that cycles through three bitmap frames by posting delayed messages to a Handler.
 * start loads the current frame and advances once, but only when no update is already pending.
 * Each advance moves the state 1→2→3→1 and schedules the next message, then decodes the frame and
 * invalidates, so the loop keeps itself going. Subclasses replace loadFrame to choose other
 * drawables and may change the delays. stopAnimation removes pending messages, and it runs on
 * detach and whenever the view is made not visible.
 */
package unique.packagename.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

/**
 * Widget animowany, cyklicznie przelaczajacy trzy klatki.
 */
public class SendingIndicator extends ImageView {

	protected Bitmap frame;
	/**
	 * Current frame number, from 1 to 3.
	 */
	protected int state = 1;
	/**
	 * Delay in ms after reaching states 2 and 3; cycleDelay is the wait after wrapping back to
	 * state 1.
	 */
	protected int stepDelay = 1000;
	protected int cycleDelay = 1000;

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so advance runs
	 * on that thread. Message code 1 is the only one used.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				advance();
				LogFacade.debug("ZMiana stanu na " + state);
				break;

			}
		}
	};

	protected Context context;
	
	public SendingIndicator(Context context) {
		super(context);
		this.context = context;

		loadFrame();
	}

	
	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		loadFrame();
	}

	
	public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		loadFrame();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!isInEditMode()) {
			// The current frame is drawn at the top-left before the ImageView draws its own
			// content.
			canvas.drawBitmap(frame, 0, 0, null);
		}
		super.onDraw(canvas);

		LogFacade.debug("Odmalowuje indicator");
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	public void start() {
		// The pending-message check stops a second start from running a parallel chain of
		// messages, which would make the animation step more often.
		if (!hasPendingUpdate()) {
			loadFrame();
			advance();
		}
	}

	public void stopAnimation() {
		if (handler != null) {
			handler.removeMessages(1);
		}
	}

	private boolean hasPendingUpdate() {
		return handler.hasMessages(1);
	}

	protected void loadFrame() {
		Resources res = context.getResources();
		switch (state) {
		case 1:
			frame = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
			break;
		case 2:
			frame = BitmapFactory.decodeResource(res, R.drawable.ic_sending2);
			break;
		case 3:
			frame = BitmapFactory.decodeResource(res, R.drawable.ic_sending3);
			break;
		default:
			frame = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
			break;
		}
	}

	/**
	 * The next message is queued before the frame changes; for example, from state 3 the state
	 * becomes 1 and the next step waits cycleDelay. Any other state schedules nothing, so the loop
	 * ends.
	 */
	private void advance() {
		switch (state) {
		case 1:
			state = 2;
			scheduleUpdate(stepDelay);
			break;
		case 2:
			state = 3;
			scheduleUpdate(stepDelay);
			break;
		case 3:
			state = 1;
			scheduleUpdate(cycleDelay);
			break;
		default:
			break;
		}
		// The frame is decoded after the state changes so the redraw shows the new state.
		loadFrame();
		invalidate();
	}

	public void setUpdateDelay(int delay) {
		// Only the step delay changes; cycleDelay keeps its value.
		stepDelay = delay;
	}

	private void scheduleUpdate(int delay) {
		if (handler != null) {
			Message msg = handler.obtainMessage(1);
			handler.sendMessageDelayed(msg, delay);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Hiding the view stops the animation, but showing it again does not restart it; start
		// must be called again.
		if (visibility != View.VISIBLE) {
			stopAnimation();
		}
		super.setVisibility(visibility);
	}
}
