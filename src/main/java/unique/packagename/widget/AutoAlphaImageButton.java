/*
 * An ImageButton that dims itself when disabled: setEnabled sets the image alpha to 255 when
 * enabled and to 100 otherwise, so the look follows the enabled state without extra code.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AutoAlphaImageButton extends ImageButton {

	public AutoAlphaImageButton(Context context) {
		super(context);
	}

	public AutoAlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoAlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int disabledAlpha = 100;

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// setAlpha(int) takes a 0-255 image alpha, so the disabled value of 100 is about 39%
			// opaque.
			setAlpha(255);
		}
		else {
			setAlpha(disabledAlpha);
		}
	}
}
