package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a title line above a content area that subclasses fill from a layout. The setters
 * come under two names each, as the subclasses call them.
 */
public class BaseDialog extends Dialog {

	private final TextView titleView;
	private final FrameLayout contentFrame;

	public BaseDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = DisplayUtils.dpToPx(activity, 10);

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		titleView = new TextView(activity);
		titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
		titleView.setPadding(0, 0, 0, padding);
		root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		contentFrame = new FrameLayout(activity);
		root.addView(contentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	public void setTitleText(CharSequence title) {
		titleView.setText(title);
	}

	public void setTitleResource(int titleRes) {
		titleView.setText(titleRes);
	}

	public void setDialogTitle(int titleRes) {
		setTitleResource(titleRes);
	}

	/**
	 * Inflates the layout into the content area, replacing what was there, and returns the
	 * content area so its children can be looked up.
	 */
	public View setContentLayout(int layoutRes) {
		contentFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, contentFrame, true);
		return contentFrame;
	}

	public View setDialogContent(int layoutRes) {
		return setContentLayout(layoutRes);
	}

	public void closeDialog() {
		dismiss();
	}
}
