/*
 * Spinner adapter listing the offers of one country from the inherited map, each row reading
 * "<months> month/$<monthly price>"; selectCountry picks the country and, until it is called with
 * a key in the map, the spinner is empty. Dropdown rows use the dropped layout, the closed view
 * the closed one, and no flag is set.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.BalanceProvider;

public class MonthSpinnerAdapter extends OfferSpinnerAdapter
{
	private String selectedKey = "-1";
	private DidOffer[] offers2;
	private BalanceProvider balance;

	public MonthSpinnerAdapter(Context context, TreeMap<String, DidOffer[]> offers)
	{
		super(context, offers);
		balance = VippieApplication.getInstance().getBalanceProvider();
	}

	/**
	 * A key missing from the map makes offers2 null, so getCount returns 0 again.
	 */
	public void selectCountry(String key)
	{
		selectedKey = key;
		offers2 = offers.get(selectedKey);
	}

	@Override
	public Object getItem(int position)
	{
		// Valid only for positions below getCount; with no country chosen there is no array to
		// index.
		return offers2[position];
	}

	@Override
	public int getCount()
	{
		if (offers2 == null) return 0;
		else return offers2.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getRowView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_droped, null);
		}

		DidOffer offer = (DidOffer)getItem(position);
		String text = "";

		if (offer != null)
		{
			StringBuilder sb = new StringBuilder();
			// For months 3 and price 4.5 this gives "3 month/$4.5"; a whole price such as 5.0
			// prints as "$5.0".
			sb.append(offer.months).append(" month/");
			sb.append("$").append(offer.monthlyPrice);
			text = sb.toString();
		}

		TextView view = (TextView)convertView.findViewById(R.id.did_spiner_text);
		view.setText(text);

		return convertView;
	}

	@Override
	protected View getRowView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_closed, null);
		}

		DidOffer offer = (DidOffer)getItem(position);
		String text = "";

		if (offer != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(offer.months).append(" month/");
			sb.append("$").append(offer.monthlyPrice);
			text = sb.toString();
		}

		TextView view = (TextView)convertView.findViewById(R.id.did_spiner_text);
		view.setText(text);

		return convertView;
	}

}
