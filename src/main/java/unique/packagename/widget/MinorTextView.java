/*
 * A TextView that, outside the layout editor, uses the font in the fonts/KGFallingSlowly.ttf
 * asset. The Typeface is created on the first applyFont call and cached in a static field, so all
 * instances share it. It is loaded separately from the GOTHIC.TTF typeface used by the other font
 * widgets.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MinorTextView extends TextView {

	private static Typeface tf;

	public MinorTextView(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MinorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MinorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public void applyFont() {
		if (tf == null) {
			tf = Typeface.createFromAsset(VippieApplication.J(), "fonts/KGFallingSlowly.ttf");
		}
		setTypeface(tf);
	}

}
