/*
 * SpinnerAdapter over the countries_list string array, whose entries are text labels. The closed
 * view sets only the flag, while each drop-down row sets both the label and the flag. The flag is
 * a PNG asset named after the lower-cased code inside the entry's square brackets, and any failure
 * to parse or load it leaves the flag empty. Every item id is 0, there is one view type, and
 * observers are not kept; the list is loaded once, in the constructor.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;

public class CountrySpinnerAdapter implements SpinnerAdapter {

	protected String[] countries;
	protected Context context;

	public CountrySpinnerAdapter(Context context) {
		this.context = context;
		loadCountries(context);
	}

	/**
	 * A missing array resource leaves an empty list, so getCount returns 0 and isEmpty returns
	 * true.
	 */
	private void loadCountries(Context context) {
		try {
			countries = this.context.getResources().getStringArray(R.array.countries_list);
		} catch (Resources.NotFoundException e) {
			LogFacade.warning("RegistrationActivity error loading country spiner entries: " + e);
			countries = new String[0];
		}
	}

	@Override
	public int getCount() {
		return countries.length;
	}

	@Override
	public Object getItem(int position) {
		return countries[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getClosedView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		if (getCount() > 0)
			return false;

		return true;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent; recycled rows come back through convertView with their
			// old flag, which setFlag overwrites or clears.
			view = inflater.inflate(R.layout.registration_spinner_item, null);
		}

		String name = (String) getItem(position);
		TextView nameView = (TextView) view.findViewById(R.id.label);
		nameView.setText(name);

		// process flag
		setFlag(view, name);

		return view;
	}

	protected View getClosedView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.registration_spinner_item_closed, null);
		}

		String name = (String) getItem(position);

		// process flag
		setFlag(view, name);

		return view;
	}

	/**
	 * Both parts are greedy, so the match starts at the last "[" that has at least one character
	 * before it and ends at the last "]"; "Poland (+48) [PL]" yields "PL".
	 */
	private static final Pattern countryPattern = Pattern.compile(".+\\[(.+)\\]");

	private String extractCountryPrefix(String item) {
		try {

			Matcher countryMatcher = countryPattern.matcher(item);

			if (countryMatcher.find()) {
				// Lower-cased to form the asset name, so "PL" becomes the path flags/pl.png.
				return countryMatcher.group(1).toLowerCase();
			}

		} catch (Exception e) {
			LogFacade.warning("RegistrationActivity error parsing country prefix: " + e);
		}
		return null;
	}

	private String buildFlagPath(String prefix) {
		return String.format("flags/%s.png", prefix);
	}

	/**
	 * Views are recycled, so the image is cleared whenever no flag loads; without that, a reused
	 * row would keep an earlier country's flag.
	 */
	protected void setFlag(View convertView, String item) {
		String prefix = extractCountryPrefix(item);
		boolean loaded = false;

		ImageView flagView = (ImageView) convertView.findViewById(R.id.flag);
		if (prefix != null) {
			try {
				String path = buildFlagPath(prefix);
				Bitmap bitmap = loadFlagBitmap(path);

				flagView.setImageBitmap(bitmap);
				loaded = true;
			} catch (Throwable e) {
				LogFacade.warning(String.format("RegistrationActivity error loading flag for prefix:%s e:%s", prefix, e));
			}
		}

		// clear it if flag was not loaded
		if (!loaded) {
			flagView.setImageBitmap(null);
		}

	}

	/**
	 * Opens the asset and decodes it. The stream is closed in finally, with any error from close
	 * swallowed. An IOException from open still propagates to setFlag.
	 */
	private Bitmap loadFlagBitmap(String path) throws IOException {
		Bitmap bitmap = null;

		// load bitmap
		AssetManager manager = context.getAssets();
		InputStream stream = null;
		try {
			stream = manager.open(path);

			bitmap = BitmapFactory.decodeStream(stream);
		} finally {
			// close stream
			try {
				stream.close();
			} catch (Exception e2) {
			}
		}
		return bitmap;
	}

	/**
	 * Returns the text before the first " (", so "Poland (+48) [PL]" gives "Poland"; a null source
	 * is returned unchanged.
	 */
	protected final String getCountryName(String source) {
		if (source != null) {
			int index = source.indexOf(" (");
			source = source.substring(0, index);
		}

		return source;
	}

	/**
	 * Observers are not stored, and nothing in this adapter notifies any.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
