/*
 * A TextView that uses the font in the fonts/GOTHIC.TTF asset outside the layout editor, with
 * static helpers that give any TextView the same font. getCustomTypeface loads the Typeface on its
 * first call and caches it in a static field. Both setCustomFont and applyFont go through it, so
 * every caller shares one instance.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.VippieApplication;

public class MainTextView extends TextView {

	private static Typeface tf;

	public MainTextView(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public MainTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			applyFont();
		}
	}

	public void applyFont() {
		setCustomFont(this);
	}

	public static void setCustomFont(TextView tw) {
		// Called for its side effect of filling tf; the return value is unused because tf is read
		// directly below.
		getCustomTypeface();
		tw.setTypeface(tf);
	}

	public static Typeface getCustomTypeface() {
		if (tf == null) {
			tf = Typeface.createFromAsset(VippieApplication.J(), "fonts/GOTHIC.TTF");
		}
		return tf;
	}
}
