package unique.packagename.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import unique.packagename.R;

/**
 * Base class for TextWatchers that changes TextView color to indicate validity.
 * 
 */
public abstract class ValidityTextWatcher implements TextWatcher {
	
	private Context context;
	private boolean lastValid;
	public String errorMessage;


	public ValidityTextWatcher(Context context) {
		errorMessage = "Something is wrong :)";
		this.context = context;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Valid only when the subclass accepts the text and an EditText is present.
		boolean valid = isValid(s.toString()) && (getEditText()!=null);
		// Colour and callbacks fire only when validity changes. The exception is text of at most
		// one character, which repaints on every change, so the first keystroke and a cleared
		// field always update. lastValid starts as false.
		if (s.length() > 1 && valid == lastValid) return;
		if (valid) {
			getEditText().setTextColor(getValidColor());
			onValid();
			lastValid = true;
		} else {
			if (getEditText() != null) getEditText().setTextColor(getInvalidColor());
			onInvalid();
			lastValid = false;
		}
	}

	public abstract boolean isValid(String text);

	/**
	 * Called when validation fails.
	 */
	public abstract void onInvalid();

	/**
	 * Called when validation succeeds.
	 */
	public abstract void onValid();

	/**
	 *
	 * @return EditText with watched text.
	 */
	public abstract EditText getEditText();

	/**
	 * @return color used by text box when text is invalid.
	 */
	protected int getInvalidColor() {
		return context.getResources().getColor(unique.packagename.R.color.text_watcher_default_invalid);
	}

	/**
	 * @return color used by text box when text is valid.
	 */
	protected int getValidColor() {
		return context.getResources().getColor(unique.packagename.R.color.text_watcher_default_valid);
	}
}
