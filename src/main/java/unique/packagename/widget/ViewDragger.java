/*
 * Drags a view by changing the margins in its MarginLayoutParams, using raw screen coordinates
 * from touch events the caller passes in. Down records the touch point and the starting margins;
 * move shifts the margins by the distance from that point; up or pointer-up calls moveTo with the
 * down point, a zero shift that restores the starting margins. An optional listener sees each new
 * position before it is applied.
 */
package unique.packagename.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

public class ViewDragger {
	private int downRawX;
	private int downRawY;
	private int startTopMargin;
	private int startLeftMargin;
	private DragListener listener;

	private View view;
	private boolean touchStarted = false;

	public ViewDragger(View view) {
		this.view = view;
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!touchStarted) {
				downRawX = (int) event.getRawX();
				downRawY = (int) event.getRawY();
			}
			// The view's layout params must be MarginLayoutParams, or this cast throws.
			MarginLayoutParams startParams = (MarginLayoutParams) view.getLayoutParams();
			startTopMargin = startParams.topMargin;
			startLeftMargin = startParams.leftMargin;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			moveTo(downRawX, downRawY);
			break;
		case MotionEvent.ACTION_MOVE:
			moveTo((int) event.getRawX(), (int) event.getRawY());
		}
	}

	public int getDownRawX() {
		return downRawX;
	}

	public int getDownRawY() {
		return downRawY;
	}

	public int getStartTopMargin() {
		return startTopMargin;
	}

	public int getStartLeftMargin() {
		return startLeftMargin;
	}

	private void moveTo(int x, int y) {
		MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
		// Example: down at (100, 200), now at (130, 180), starting margins left 10 and top 50 give
		// left 40 and top 30.
		int diffx = x - downRawX;
		int diffy = y - downRawY;
		layoutParams.leftMargin = startLeftMargin + diffx;
		layoutParams.topMargin = startTopMargin + diffy;

		DragListener l = listener;
		if (l != null) {
			// The listener gets the params before they are applied, so changes it makes to them
			// take effect in the next line.
			l.onDrag(this, layoutParams, diffx, diffy);
		}

		view.setLayoutParams(layoutParams);
	}

	public View getView() {
		return view;
	}

	public interface DragListener {
		void onDrag(ViewDragger dragger, MarginLayoutParams params, int diffx, int diffy);
	}
	
	public void setListener(DragListener listener) {
		this.listener = listener;
	}
}
