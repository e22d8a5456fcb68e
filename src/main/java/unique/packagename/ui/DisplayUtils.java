package unique.packagename.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Density conversions. The three names are used by different screens for the same conversion.
 */
public class DisplayUtils {

	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static int dpToPixels(Context context, int dp) {
		return dpToPx(context, dp);
	}

	public static int convertDpToPx(Context context, int dp) {
		return dpToPx(context, dp);
	}
}
