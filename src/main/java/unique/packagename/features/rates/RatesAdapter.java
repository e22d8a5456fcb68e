/*
 * Feeds a list of rate items into a list view, showing each item's country and rate in a newly
 * inflated row.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class RatesAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<RateItem> rates;

	public RatesAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setRates(ArrayList<RateItem> rates) {
		this.rates = rates;
	}

	@Override
	public int getCount() {
		// Until setRates is called the list is null, so the adapter reports zero rows instead of
		// failing.
		return rates != null ? rates.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return rates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// A new row is inflated on every call; the recycled rowView passed in is ignored.
		View row = inflater.inflate(R.layout.rates_list_row, null);
		TextView country = (TextView) row.findViewById(R.id.rate_row_country);
		TextView rate = (TextView) row.findViewById(R.id.rate_row_rate);

		country.setText(rates.get(position).getCountry());
		rate.setText(rates.get(position).getRate());

		return row;
	}
}
