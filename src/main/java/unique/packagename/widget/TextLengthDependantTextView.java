package unique.packagename.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import unique.packagename.ui.DisplayUtils;

/**
 * Shrinks the text size so the current text fits the view's width, between a minimum of 8dp and a
 * maximum that defaults to 40dp. The fit is recomputed on measure, on text change and on width
 * change, using a binary search over sizes with a separate Paint.
 */
public class TextLengthDependantTextView extends MainTextView {

	/**
	 * Copy of the view's paint, used for trial measurements so that test sizes never touch the
	 * paint used for drawing.
	 */
	private Paint paint;
	protected int maxSizeDp = 40;
	/**
	 * After init, both limits hold pixel values converted from dp; these field initializers are
	 * overwritten.
	 */
	protected int maxTextSize = 40;
	protected int minTextSize = 8;
	private Context context;

	public TextLengthDependantTextView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TextLengthDependantTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		paint = new Paint();
		paint.set(this.getPaint());
		maxTextSize = DisplayUtils.convertDpToPx(context, maxSizeDp);
		minTextSize = DisplayUtils.convertDpToPx(context, 8);
	}

	private void fitTextToWidth(String text, int viewWidth) {
		// Width is 0 before the first layout, so there is nothing to fit yet.
		if (viewWidth <= 0)
			return;

        int width = viewWidth - this.getPaddingLeft() - this.getPaddingRight();

		paint.set(this.getPaint());

		// start measuring at the maximum text size
		float size = maxTextSize;

		paint.setTextSize(size);

		if (paint.measureText(text) > width) {
            // binary search between the minimum and maximum text size
            float hi = size;
            float lo = minTextSize;
            final float threshold = 1f; // how close we have to be

            int i = 0;
			// Each pass halves the range until it is within 1px. Example: lo 24 and hi 120 try 72,
			// then 48 or 96, and so on, about seven passes.
			while (hi - lo > threshold) {
                size = (hi + lo) / 2;
                paint.setTextSize(size);
                if (paint.measureText(text) >= width)
                    hi = size; // too big
                else
                    lo = size; // too small
                i++;
            }
            // Use lo so that we undershoot rather than overshoot
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        } else {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int h = getMeasuredHeight();

		fitTextToWidth(this.getText().toString(), parentWidth);

		// The measured width becomes the spec's size whatever its mode, while the height stays as
		// the superclass computed it.
		setMeasuredDimension(parentWidth, h);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// getWidth is 0 until layout, so early text changes return at once and the fit is done in
		// onMeasure.
		fitTextToWidth(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitTextToWidth(this.getText().toString(), w);
		}
	}

    public void setMaxSizeInDP(int dp) {
        // Changes only the limit; the text is refitted at the next measure, text change or width
        // change.
        this.maxTextSize = DisplayUtils.convertDpToPx(this.context, dp);
    }
}
