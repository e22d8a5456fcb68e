/*
 * Paints one dot per ViewFlow page, reading the page count and current index from the flow on
 * every draw, so the flow only has to invalidate it; nothing is drawn before setViewFlow or for
 * fewer than two pages.
 */
package unique.packagename.widget.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of small circles under a ViewFlow, one per page; the current page's circle is filled.
 */
public class CircleFlowIndicator extends View {

	private ViewFlow viewFlow;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 4 * context.getResources().getDisplayMetrics().density;
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(0xFFFFFFFF);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setColor(0xFFFFFFFF);
	}

	void setViewFlow(ViewFlow flow) {
		viewFlow = flow;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height holds one circle plus padding, while width is whatever the parent offers; with
		// radius 8 and padding 2 above and below, 16 + 4 + 1 = 21 px.
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewFlow == null) {
			return;
		}
		int count = viewFlow.getPageCount();
		if (count <= 1) {
			return;
		}
		// Centres sit three radii apart and the row is centred: 3 pages, radius 8 and width 200
		// give total 48 and centres at 76, 100 and 124.
		float spacing = radius * 3;
		float total = (count - 1) * spacing;
		float x = (getWidth() - total) / 2f;
		float y = getPaddingTop() + radius;
		int current = viewFlow.getmCurrentAdapterIndex();
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * spacing, y, radius, i == current ? activePaint : inactivePaint);
		}
	}
}
