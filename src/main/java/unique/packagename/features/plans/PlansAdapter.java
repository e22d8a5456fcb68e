/*
 * Binds Plan objects to list rows with a title, a description or active label, and a background
 * colour. The colour cycles through five colours by position. Rows are recycled through a holder
 * kept in each row's tag.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import unique.packagename.R;
import unique.packagename.widget.TextLengthDependantTextView;

public class PlansAdapter extends BaseAdapter {

	/**
	 * The caller's list, used as given without a copy.
	 */
	List<Plan> plans;
	Context context;
	LayoutInflater inflater;

	public PlansAdapter(List<Plan> plans, Context context) {
		this.plans = plans;
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return plans.size();
	}

	@Override
	public Object getItem(int position) {
		return plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Plan plan = plans.get(position);
		PlansViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.plans_list_row, null);
			holder = new PlansViewHolder();
			holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.main_plan_row);
			holder.titleView = (TextLengthDependantTextView) convertView
					.findViewById(R.id.plans_row_title);
			holder.descriptionView = (TextLengthDependantTextView) convertView
					.findViewById(R.id.plans_row_description);
			holder.arrowView = (ImageView) convertView
					.findViewById(R.id.plans_row_arrow);
			// Set only when a row is first built; recycled rows keep these settings.
			holder.descriptionView.setMaxSizeInDP(20);
			holder.titleView.setMaxSizeInDP(20);
			convertView.setTag(holder);
		} else {
			holder = (PlansViewHolder) convertView.getTag();
		}

		// The description is written first so that an active plan's label can overwrite it.
		holder.descriptionView.setText(plan.getDescription());
		// The active label takes the description's place, on new and recycled rows alike.
		if (plan.isActive()) {
			showActiveLabel(holder, convertView);
		}
		holder.titleView.setText(plan.getName());
		// Chosen on every bind, since a recycled row may come from another position.
		holder.rowLayout.setBackgroundColor(pickRowColor(position));
		
		return convertView;
	}

	private void showActiveLabel(PlansViewHolder holder, View convertView) {
		holder.descriptionView
				.setText(R.string.plan_info_plan_active);
		
	}

	/**
	 * Uses position modulo 5: position 7 gives 2 and pink, and position 10 gives 0 and violet. The
	 * default branch covers only negative remainders, which list positions don't produce.
	 */
	private int pickRowColor(int position) {
		int colorId;
		switch (position%5) {
		case 0:
			colorId = R.color.vippie_violet;
			break;
		case 1:
			colorId = R.color.vippie_violet_light;
			break;
		case 2:
			colorId = R.color.vippie_pink;
			break;
		case 3:
			colorId = R.color.vippie_orange;
			break;
		case 4:
			colorId = R.color.vippie_yellow;
			break;
		default:
			colorId = R.color.vippie_violet;
			break;
		}
		// Turns the resource id into the packed colour value that setBackgroundColor takes.
		return context.getResources().getColor(colorId);
	}

	private class PlansViewHolder {
		RelativeLayout rowLayout;
		TextLengthDependantTextView titleView;
		TextLengthDependantTextView descriptionView;
		ImageView arrowView;
	}

}
