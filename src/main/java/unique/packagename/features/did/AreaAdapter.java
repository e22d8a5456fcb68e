/*
 * Supplies a list of AreaOffer entries to a Spinner, showing each area's name in both the closed
 * view and the drop-down rows. Each view is inflated from its layout only when the spinner passes
 * no view to reuse, and only the text is rebound. The list is held by reference and observer
 * registration is ignored, so changes to the list are never announced. DidActivity builds a new
 * adapter for each area load instead.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class AreaAdapter implements SpinnerAdapter {
    private Context context;
    /**
     * Held as passed in, not copied; getCount and getItem read it directly, so it must not be
     * null.
     */
    private ArrayList<AreaOffer> areas;

    /**
     * Constructor for a custom adapter.
     * 
     * @param areas
     *            - Data set (area offers).
     * @param context
     *            - Application context.
     */

    public AreaAdapter(final Context context, final ArrayList<AreaOffer> areas)
    {
        super();
        this.context = context;
        this.areas = areas;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        // empty
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        // empty
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(final int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every item reports id 0 and hasStableIds is false, so a row is identified only by its
        // position.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        // Inflates the drop-down row only when no view is given for reuse; either way the text
        // below is rebound for this position.
        if (convertView == null) {
            // create dropdown list view.
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.did_spiner_droped, null);
        }
        final AreaOffer data = (AreaOffer) getItem(position);

        // A null entry in the list shows an empty name instead of failing.
        String plan = "";
        if (data != null) {
            plan = data.areaName;
        }

        // show the area name.
        final TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
        text.setText(plan);
        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Same rebinding as getDropDownView, but with the layout for the closed spinner.
        if (convertView == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            // -inflate the spinner idle view.
            convertView = layoutInflater.inflate(R.layout.did_spiner_closed, null);
        }
        // cast spinner element
        final AreaOffer data = (AreaOffer) getItem(position);

        String plan = "";
        if (data != null) {
            plan = data.areaName;
        }

        final TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
        text.setText(plan);
        return convertView;
    }

}
