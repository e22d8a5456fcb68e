/*
 * Spinner adapter whose items are the keys of an offer map, each row showing the name
 * CountryLookup finds for the key and a flag image from the app's assets. The key list is taken
 * once in the constructor and observer registration is ignored, so the spinner never learns of
 * later changes; MonthSpinnerAdapter reuses the copied map.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.util.CountryLookup;

import com.jalvatra.util.LogFacade;

public class OfferSpinnerAdapter implements SpinnerAdapter
{
    protected TreeMap<String, DidOffer[]> offers = new TreeMap<String, DidOffer[]>();
    protected String[] countryCodes;
    protected Context context;

    public TreeMap<String, DidOffer[]> getOffers() {
        return offers;
    }

    public OfferSpinnerAdapter(Context context, TreeMap<String, DidOffer[]> offers)
    {
        // putAll copies the entries into this adapter's own TreeMap, so adding or removing keys in
        // the caller's map later does not change it, though the offer arrays are shared; the keys
        // come out in sorted order.
        this.offers.putAll(offers);
        countryCodes = new String[this.offers.size()];
        this.offers.keySet().toArray(countryCodes);

        this.context = context;
    }

    @Override
    public int getCount() {
        if (countryCodes == null) return 0;
        else return countryCodes.length;
    }

    @Override
    public Object getItem(int position) {
        return countryCodes[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0, and hasStableIds reports false to match.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.did_spiner_droped, null);
        }

        bindRow(position, convertView);

        return convertView;
    }

    protected View getRowView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.did_spiner_closed, null);
        }

        bindRow(position, convertView);

        return convertView;
    }

    private void bindRow(int position, View convertView) {
        // A new CountryLookup is created for every row bound.
        CountryLookup lookup = new CountryLookup(context);
        String key = (String) getItem(position);
        String text = "";

        if (key != null) {
            text = lookup.findCountry(key);
            setFlag(convertView, key);
        }

        TextView view = (TextView)convertView.findViewById(R.id.did_spiner_text);
        view.setText(text);
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        if (getCount() == 0) return true;
        else return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver Observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver Observer) {}

    /**
     * A key "PL" becomes "flags/pl.png" once setFlag has lowercased it.
     */
    private String flagPath(String cc)
    {
        String formatString = "flags/%s.png";
        return String.format(formatString, cc);
    }

    /**
     * Any Throwable from opening or decoding the asset is logged and the flag cleared, so a
     * missing file shows an empty image instead of failing the row; a stream that decodes to null
     * is also set as the image.
     */
    protected void setFlag(View view, String prefix)
    {
        ImageView flag = (ImageView)view.findViewById(R.id.flag);
        flag.setVisibility(View.VISIBLE);

        boolean success = false;

        if(prefix != null)
        {
            try
            {
                prefix = prefix.toLowerCase();
                Bitmap bmp = loadFlagBitmap(flagPath(prefix));
                flag.setImageBitmap(bmp);
                success = true;
            }
            catch(Throwable e)
            {
                LogFacade.warning(String.format("RegistrationActivity error loading flag for prefix:%s e:%s", prefix, e));
            }
        }

        if(!success)
        {
            flag.setImageBitmap(null);
        }
    }

    private Bitmap loadFlagBitmap(String path) throws IOException
    {
        AssetManager am = context.getAssets();

        InputStream is = null;
        Bitmap bmp = null;

        try
        {
            is = am.open(path);
            bmp = BitmapFactory.decodeStream(is);
        }
        finally
        {
            // If am.open threw, is is still null and close throws NullPointerException; this catch
            // swallows it so the original IOException reaches setFlag.
            try
            {
                is.close();
            }
            catch (Exception e) {}
        }

        return bmp;
    }
}
