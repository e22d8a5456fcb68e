/*
 * Adapter for the collapsed spinner: it shows the country at the given position as a name in a
 * label layout plus its flag, and inflates a new view only when no convertView is passed in for
 * reuse.
 */
package unique.packagename.registration.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.CountrySpinnerAdapter;

public class ClosedLabelSpinnerAdapter extends CountrySpinnerAdapter {

    private int textColor = -2;

    public ClosedLabelSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    protected View getClosedView(int num, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.registration_spinner_item_closed_label, null);
        }
        String rvc = countries[num];
        TextView view = (TextView) convertView.findViewById(R.id.label);
        view.setText(getCountryName(rvc));
        // -2 marks the color as unset. Any higher value overrides the layout's label color,
        // including the negative ints that opaque ARGB colors have.
        if (textColor > -2) {
            view.setTextColor(textColor);
        }
        setFlag(convertView, rvc);
        return convertView;
    }
}
