/*
 * A ScrollView with no fading edges that takes over a touch stream only when two checks agree. The
 * ScrollView itself must choose to intercept, and a GestureDetector must read the movement as a
 * scroll that is more vertical than horizontal.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private GestureDetector gestureDectector;
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			gestureDectector = new GestureDetector(new ScrollGestureListener());
		}
		setFadingEdgeLength(0);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Because && short-circuits, the detector receives only the events for which the
		// ScrollView already chose to intercept.
		if(super.onInterceptTouchEvent(ev) && gestureDectector.onTouchEvent(ev)) {
			return true;
		}
		return false;
	}
	
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// For example, distanceY 10 with distanceX 4 counts as vertical, so the scroll view
			// keeps the gesture.
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				return true;
			}
			return false;
		}
	}
	
	
}
