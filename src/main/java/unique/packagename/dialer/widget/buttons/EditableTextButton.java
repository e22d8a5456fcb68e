/*
 * A button base class that edits an attached TextView; subclasses append text, drop the last
 * character or clear it. setTextView must be called before any of these, and the reference is
 * dropped on detach.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.widget.Button;

public class EditableTextButton extends Button {

	private TextView textView;

	public EditableTextButton(Context context) {
		super(context);
	}

	public EditableTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditableTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public TextView getTextView() {
		return textView;
	}

	public void appendText(String s) {
		textView.append(s);
	}

	public void deleteLastCharacter() {
		String text = textView.getText().toString();

		// Empty text returns early. With "12" the result is "1", and when a single character is
		// removed the view is set to null rather than an empty string.
		if (text.length() == 0) {
			return;
		}

		text = text.substring(0, text.length() - 1);

		if (text.length() <= 0) {
			textView.setText(null);
		} else {
			textView.setText(text);
		}
	}

	public void clearText() {
		textView.setText(null);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		textView = null;
	}

}
