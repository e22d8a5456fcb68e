/*
 * A country spinner adapter whose closed view uses the profile item layout; everything else is
 * inherited from CountrySpinnerAdapter.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountrySpinnerAdapter;

public class ProfileSpinnerAdapter extends CountrySpinnerAdapter
{
	public ProfileSpinnerAdapter(Context context)
	{
		super(context);
	}

	@Override
	protected View getClosedView(int position, View convertView, ViewGroup parent)
	{
		// Reuses a recycled view when one is given and inflates only otherwise. The position
		// indexes the inherited countries array, giving both the label and the flag.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.registration_spinner_item_profile, null);
		}

		String countryCode = countries[position];

		TextView text = (TextView) convertView.findViewById(R.id.label);
		text.setText(getCountryName(countryCode));

		setFlag(convertView, countryCode);

		return convertView;
	}

}
