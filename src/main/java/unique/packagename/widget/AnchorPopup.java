/*
 * Shows a view in a PopupWindow placed relative to an anchor view: centred across the screen,
 * above the anchor if it fits, otherwise below it. The constructor installs a touch interceptor
 * that dismisses on touches outside the popup, then calls the onInit hook. setContentView must be
 * called before show, which runs prepare (with the onPreShow hook), measures the content at its
 * natural size and computes the position.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class AnchorPopup {

	protected final View anchor;
	private final PopupWindow popup;
	private Drawable background = null;
	private final WindowManager windowManager;
	private View contentView;

	public AnchorPopup(View anchor) {
		this.anchor = anchor;
		this.popup = new PopupWindow(anchor.getContext());

		// Only ACTION_OUTSIDE is consumed; every other event returns false and reaches the popup
		// content as usual.
		popup.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}

				return false;
			}
		});

		this.windowManager = (WindowManager) anchor.getContext().getSystemService(
				Context.WINDOW_SERVICE);

		onInit();
	}

	/**
	 * Subclass hook run at the end of the constructor, after the popup and window manager are set.
	 */
	protected void onInit() {
	}

	/**
	 * Subclass hook run on every show, after the content view check and before the background and
	 * popup settings are applied.
	 */
	protected void onPreShow() {
	}

	private void prepare() {
		if (this.contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		onPreShow();

		// With no background set, an empty BitmapDrawable is used, so the popup always has a
		// background drawable.
		if (this.background == null) {
			this.popup.setBackgroundDrawable(new BitmapDrawable());
		} else {
			this.popup.setBackgroundDrawable(this.background);
		}

		this.popup.setWidth(LayoutParams.WRAP_CONTENT);
		this.popup.setHeight(LayoutParams.WRAP_CONTENT);
		this.popup.setTouchable(true);
		this.popup.setFocusable(true);
		// Lets touches outside the popup reach the interceptor as ACTION_OUTSIDE, which dismisses
		// it.
		this.popup.setOutsideTouchable(true);
		this.popup.setContentView(contentView);
	}

	public void setContentView(View root) {
		// Kept so that prepare can reject a missing view and show can measure it.
		this.contentView = root;

		popup.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}

	public void setAnimationStyle(int anim) {
		popup.setAnimationStyle(anim);
	}

	public void show(int x, int y) {
		prepare();

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		if (contentView.getLayoutParams() == null) {
			contentView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}

		// UNSPECIFIED in both directions measures the content at its own preferred size, not
		// limited by the screen.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int rootWidth = contentView.getMeasuredWidth();
		int rootHeight = contentView.getMeasuredHeight();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// Example: screen width 1080 and content width 400 give xPos 340, and x = 10 moves it to
		// 350.
		int xPos = (screenWidth - rootWidth) / 2;
		int yPos = anchorRect.top - rootHeight;

		xPos += x;
		yPos = yPos + y;
		// If the content is taller than the anchor's top edge, there is no room above it. Example:
		// top 500 and height 600 place the popup at anchor bottom + y instead of 500 - 600 + y.
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom + y;
		}

		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		popup.dismiss();
	}
}
