/*
 * A keypad button that removes the last character of its attached text view on each press, after
 * the parent press handling has run.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class BackspaceButton extends EditableTextButton {

	public BackspaceButton(Context context) {
		super(context);
	}

	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void playFeedback() {
		super.playFeedback();
	}

	@Override
	public void onPress() {
		super.onPress();
		// Does nothing when the text is already empty; see deleteLastCharacter.
		deleteLastCharacter();
	}

	@Override
	public void setLocked() {
		super.setLocked();
	}

	@Override
	public boolean isFeedbackBlocked() {
		super.isFeedbackBlocked();
		clearText();
		return true;
	}

}
