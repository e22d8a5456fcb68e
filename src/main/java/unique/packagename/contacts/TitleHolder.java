/*
 * Binds a title row's icon and text views; the icon starts hidden and is shown once a resource is
 * set.
 */
package unique.packagename.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unique.packagename.R;

public class TitleHolder {
	private ImageView icon;
	protected TextView titleView;

	/**
	 * Looks up both views once so later setters avoid repeated findViewById calls.
	 */
	public TitleHolder(View contactsTitleRow) {
		icon = (ImageView) contactsTitleRow
				.findViewById(R.id.activity_title_icon);
		titleView = (TextView) contactsTitleRow
				.findViewById(R.id.activity_title);
		setIconVisible(false);
	}

	public void setIconResource(int resId) {
		icon.setImageResource(resId);
		setIconVisible(true);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitleResource(int resId) {
		titleView.setText(resId);
	}

	/**
	 * GONE also frees the icon's layout space, unlike INVISIBLE.
	 */
	public void setIconVisible(boolean visible) {
		icon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
