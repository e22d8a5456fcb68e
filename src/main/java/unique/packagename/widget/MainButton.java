/*
 * A Button from this package that, outside the layout editor, uses the font in the
 * fonts/GOTHIC.TTF asset. The Typeface is created on the first applyFont call and kept in a static
 * field, so all MainButtons share one instance.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import unique.packagename.VippieApplication;

public class MainButton extends Button {

	private static Typeface tf;

	public MainButton(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public void applyFont() {
		if (tf == null) {
			// Loaded only once; later calls from any instance reuse the cached Typeface.
			tf = Typeface.createFromAsset(VippieApplication.J(), "fonts/GOTHIC.TTF");
		}
		setTypeface(tf);
	}
}
