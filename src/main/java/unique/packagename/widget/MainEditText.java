/*
 * An EditText that, outside the layout editor, uses the font in the fonts/GOTHIC.TTF asset. The
 * Typeface is loaded on the first applyFont call and cached in a static field of this class, so
 * every instance shares it. This cache is separate from the ones held by the other font widgets.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import unique.packagename.VippieApplication;

public class MainEditText extends EditText {

	private static Typeface tf;

	public MainEditText(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public void applyFont() {
		if (tf == null) {
			tf = Typeface.createFromAsset(VippieApplication.J(), "fonts/GOTHIC.TTF");
		}
		setTypeface(tf);
	}
}
