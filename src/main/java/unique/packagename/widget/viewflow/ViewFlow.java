/*
 * Pages are laid side by side at multiples of the view's width, and paging scrolls the view
 * itself: onTouchEvent drags the scroll position, snapToPage starts the Scroller and computeScroll
 * applies its offsets frame by frame. currentIndex is the single notion of the page; setAdapter,
 * setSelection, rebuild and snapToPage change it and call notifySwitched, which redraws the
 * indicator and tells the listener.
 */
package unique.packagename.widget.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over an adapter: one page per item, each as wide as the view. A horizontal
 * drag moves the pages and a release snaps to the nearest page (or the next one after a fling).
 * The listener and the indicator learn of every page change.
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface OnViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/**
	 * Fling threshold in pixels per second, the unit that computeCurrentVelocity(1000, ...) gives.
	 */
	private static final int SNAP_VELOCITY = 1000;

	private Adapter adapter;
	private int currentIndex;
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int maxVelocity;
	private float downX;
	private float lastX;
	private boolean dragging;
	private OnViewSwitchListener switchListener;
	private CircleFlowIndicator indicator;

	/**
	 * Any adapter change, of content or by invalidation, recreates every page.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		currentIndex = 0;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts on the first page, with the scroll reset to match.
		rebuild();
		scrollTo(0, 0);
		notifySwitched();
	}

	public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
		indicator = flowIndicator;
		if (indicator != null) {
			indicator.setViewFlow(this);
		}
	}

	public void setOnViewSwitchListener(OnViewSwitchListener listener) {
		switchListener = listener;
	}

	public int getmCurrentAdapterIndex() {
		return currentIndex;
	}

	int getPageCount() {
		return adapter != null ? adapter.getCount() : 0;
	}

	@Override
	public View getSelectedView() {
		return currentIndex < getChildCount() ? getChildAt(currentIndex) : null;
	}

	@Override
	public void setSelection(int position) {
		if (position < 0 || position >= getPageCount()) {
			return;
		}
		// Stops a running snap so its remaining frames cannot scroll away from the chosen page.
		scroller.forceFinished(true);
		currentIndex = position;
		scrollTo(position * getWidth(), 0);
		notifySwitched();
	}

	/**
	 * Every item gets a new view, as no convertView is passed. If items were removed past the
	 * current page, the index is clamped: 5 pages on page 4 shrinking to 3 moves to page 2 and
	 * notifies.
	 */
	private void rebuild() {
		removeAllViewsInLayout();
		int count = getPageCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		if (currentIndex >= count) {
			scroller.forceFinished(true);
			currentIndex = Math.max(0, count - 1);
			scrollTo(currentIndex * getWidth(), 0);
			notifySwitched();
		}
		requestLayout();
		invalidate();
		if (indicator != null) {
			indicator.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Children may wrap their height up to the available height; the tallest child sets this
		// view's height unless the spec is exact.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i*width to (i+1)*width: with width 480, page 2 lies at 960 to 1440.
			int x = i * width;
			child.layout(x, 0, x + width, child.getMeasuredHeight());
		}
		// After a size change the scroll is re-aligned to the current page, unless a snap is still
		// running.
		if (changed && scroller.isFinished()) {
			scrollTo(currentIndex * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			lastX = downX;
			// A touch-down while a snap is still moving takes the gesture at once, so the user can
			// catch the pages mid-scroll.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent instead of the children.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getPageCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = ev.getX();
			lastX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Moving the finger left scrolls right; the target is clamped to
				// 0..(pages-1)*width, e.g. 0..960 for 3 pages 480 px wide.
				int dx = (int) (lastX - ev.getX());
				lastX = ev.getX();
				int maxScroll = (getPageCount() - 1) * getWidth();
				int target = Math.max(0, Math.min(maxScroll, getScrollX() + dx));
				scrollTo(target, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000, maxVelocity);
			int velocity = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so a fast swipe goes back one page;
			// a fling moves exactly one page from currentIndex however far the drag went.
			if (velocity > SNAP_VELOCITY && currentIndex > 0) {
				snapToPage(currentIndex - 1);
			} else if (velocity < -SNAP_VELOCITY && currentIndex < getPageCount() - 1) {
				snapToPage(currentIndex + 1);
			} else {
				snapToNearest();
			}
			releaseTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToNearest();
			releaseTracker();
			break;
		}
		return true;
	}

	private void releaseTracker() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void snapToNearest() {
		int width = getWidth();
		if (width > 0) {
			// Rounds to the page whose half-width the scroll has passed: width 480 and scrollX 700
			// give (700+240)/480 = 1, scrollX 730 gives 2.
			snapToPage((getScrollX() + width / 2) / width);
		}
	}

	private void snapToPage(int page) {
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		int dx = page * getWidth() - getScrollX();
		// Two milliseconds per pixel, capped at 600: a 200 px move takes 400 ms, a full 480 px
		// page 600 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 600));
		boolean changed = page != currentIndex;
		// The index changes when the snap starts, so the listener is told before the scroll ends.
		currentIndex = page;
		invalidate();
		if (changed) {
			notifySwitched();
		}
	}

	@Override
	public void computeScroll() {
		// Called while drawing; each pending offset is applied and another frame requested until
		// the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	private void notifySwitched() {
		if (indicator != null) {
			indicator.invalidate();
		}
		// No callback when no child exists for the index, as with an empty adapter.
		if (switchListener != null && currentIndex < getChildCount()) {
			switchListener.onSwitched(getChildAt(currentIndex), currentIndex);
		}
	}
}
