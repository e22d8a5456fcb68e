/*
 * Gives spanned text the app's custom typeface in both the measuring and the drawing pass, so line
 * widths are computed with the same font that is then painted.
 */
package unique.packagename.ui;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import unique.packagename.widget.MainTextView;

/**
 * Draws the spanned text in the app's title font.
 */
public class TitleSpan extends MetricAffectingSpan {

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(TextPaint paint) {
		paint.setTypeface(MainTextView.getCustomTypeface());
	}
}
