package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Inflates a layout chosen by a subclass, finds Button views by the ids the subclass supplies, and
 * sends their touch and long-click events to overridable hooks. Inflation and binding run from the
 * constructor, rebindButtons swaps the listeners after the layout changes, and detaching from the
 * window removes them.
 */
public abstract class ButtonGroupLayout extends LinearLayout {

	private Button[] buttons;

	public ButtonGroupLayout(Context context) {
		super(context);
		inflateLayout();
	}

	public ButtonGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	/**
	 * A layout id of 0 skips everything. Removing the current children first means a second call
	 * replaces the inflated views rather than adding copies.
	 */
	public void inflateLayout() {
		int layoutResource = getLayoutId();
		if (layoutResource != 0) {
			removeAllViewsInLayout();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(layoutResource, this);
			rebindButtons();
		}
	}

	/**
	 * Called from the constructor before the subclass constructor body and field initializers run,
	 * so it must not depend on subclass instance fields; the same holds for getButtonsIds.
	 */
	protected abstract int getLayoutId();

	protected abstract int[] getButtonsIds();

	protected void onButtonDown(Button button) {
		button.playFeedback();
	}

	protected void onButtonUp(Button button) {
		if (!button.isLocked()) {
			button.onPress();
		}
	}

	protected void onButtonCancel(Button button) {
		button.setLocked();
	}

	/**
	 * Return value is handed back from onLongClick; true marks the long click as consumed.
	 */
	protected boolean onButtonLongPress(Button button) {
		return button.isFeedbackBlocked();
	}

	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button = (Button) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onButtonDown(button);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				onButtonCancel(button);
				break;
			case MotionEvent.ACTION_UP:
				onButtonUp(button);
				break;
			default:
			}
			// Returning false lets each button keep its own default touch handling after the hook
			// has run.
			return false;
		}
	};

	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return ButtonGroupLayout.this.onButtonLongPress((Button) v);

		}
	};

	@Override
	public void onDetachedFromWindow() {
		unbindButtons();
		super.onDetachedFromWindow();
	}

	protected Button findButton(int id) {
		return (Button) findViewById(id);
	}

	/**
	 * Every id must resolve to a Button in the inflated layout; an id with no view gives null and
	 * throws at setOnTouchListener.
	 */
	private void bindButtons(int[] ids) {
		buttons = new Button[ids.length];
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) findViewById(ids[i]);
			buttons[i] = button;
			button.setOnTouchListener(touchListener);
			button.setOnLongClickListener(longClickListener);
		}
	}

	private void unbindButtons() {
		if (buttons != null) {
			for (Button button : buttons) {
				button.setOnTouchListener(null);
				button.setOnLongClickListener(null);
			}
			buttons = null;
		}
	}

	/**
	 * Looks each id up again instead of using the stored array, so it works after unbindButtons
	 * has cleared that array.
	 */
	public void resetButtons() {
		int[] ids = getButtonsIds();
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) findViewById(ids[i]);
			button.setLocked();
		}
	}

	public void rebindButtons() {
		unbindButtons();
		int[] ids = getButtonsIds();
		if (ids != null) {
			bindButtons(ids);
		}
	}

}
