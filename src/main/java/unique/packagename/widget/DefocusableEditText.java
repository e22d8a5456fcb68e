package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that gives up its focus when the soft keyboard is closed with the back key, so focus
 * listeners learn that editing has ended.
 */
public class DefocusableEditText extends EditText {

	public DefocusableEditText(Context context) {
		super(context);
	}

	public DefocusableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefocusableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
