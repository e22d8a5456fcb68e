/*
 * Lists plan names as one text row each, reusing recycled rows through a holder stored in the
 * row's tag.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;

public class PlanInfoAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> planNames;
	private LayoutInflater inflater;
	
	public PlanInfoAdapter(Context context, List<String> planNames) {
		this.context = context;
		this.planNames = planNames;
		// Created once from the context and reused for every new row.
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return planNames.size();
	}

	@Override
	public Object getItem(int position) {
		return planNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids don't identify rows.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlanInfoViewHolder holder;
		if(convertView == null) {
			holder = new PlanInfoViewHolder();
			// Inflating with a null parent drops the row root's layout parameters.
			convertView = inflater.inflate(R.layout.plan_info_list_row, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.plan_info_entry_title);
			convertView.setTag(holder);
		} else {
			 // A recycled row already carries its holder, so findViewById is skipped.
			 holder = (PlanInfoViewHolder) convertView.getTag();
		}
		// Set on every bind, because a recycled row still shows its previous position's name.
		holder.titleView.setText(planNames.get(position));
		return convertView;
	}
	
	private class PlanInfoViewHolder {
		private TextView titleView;
	}

}
