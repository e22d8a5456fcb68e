/*
 * A LinearLayout that shows every item of an Adapter as a child view and rebuilds all children
 * whenever the adapter reports a change. setAdapter moves the observer from the old adapter to the
 * new one and triggers a rebuild at once. During a rebuild, the existing children are reused in
 * order as convert views for getView.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {

	Adapter adapter;
	AdapterObserver observer = new AdapterObserver(this);

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearListView(Context context) {
		super(context);
	}

	/**
	 * Only one adapter is observed at a time, so the old one is detached before the new one is
	 * registered.
	 */
	public void setAdapter(Adapter a) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = a;
		adapter.registerDataSetObserver(observer);
		observer.onChanged();
	}

	private class AdapterObserver extends DataSetObserver {
		LinearListView owner;

		public AdapterObserver(LinearListView owner) {
			this.owner = owner;
		}

		@Override
		public void onChanged() {
			// Children are saved before removeAllViews so they can be recycled; with 3 old
			// children and 5 items, positions 0-2 get the old views and positions 3-4 get null.
			List<View> divs = new ArrayList<View>(owner.getChildCount());
			for (int i = 0; i < owner.getChildCount(); i++) {
				divs.add(owner.getChildAt(i));
			}
			Iterator<View> it = divs.iterator();
			owner.removeAllViews();
			for (int i = 0; i < owner.adapter.getCount(); i++) {
				View v = null;
				if (it.hasNext()) {
					v = it.next();
				}
				owner.addView(owner.adapter.getView(i, v, owner));
			}
			super.onChanged();
		}

		@Override
		public void onInvalidated() {
			// Invalidation clears the children without rebuilding them; they return on the next
			// onChanged.
			owner.removeAllViews();
			super.onInvalidated();
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}
}
