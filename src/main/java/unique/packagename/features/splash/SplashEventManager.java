/*
 * Picks the splash layout from a fixed table that pairs calendar days with layouts.
 * getLayoutForDate returns the layout of the first entry on the same day as the given date, or the
 * default splash layout if none matches. getLayoutForToday applies this to the current time, and
 * getLayoutSafe wraps that call so that any Throwable is logged and the default layout is returned
 * instead.
 */
package unique.packagename.features.splash;

import com.jalvatra.util.LogFacade;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateFormatter;

public class SplashEventManager {
	private static class Entry {
		Date date;
		int layoutId;
		
		public Entry(Date date, int layoutId) {
			this.date = date;
			this.layoutId = layoutId;
		}
	}
	
	private static int defaultLayout = R.layout.splash;
	private static Entry[] entries = {
			//year - month- day
			new Entry(new Date(114,1,14),R.layout.splash_02_14_14)
			};

	public static int getLayoutForDate(Date date) {
		int layout = defaultLayout;
		for (Entry entry : entries) {
			LogFacade.debug("SplashEventManager date date"+entry.date.toString()+date.toString());
			if (DateFormatter.isSameDay(date,entry.date)) {
				layout = entry.layoutId;
				break;
			}
		
		}
		return layout;
	}
	
	public static int getLayoutForToday() {
		 return getLayoutForDate(Calendar.getInstance().getTime());
	}
	
	public static int getLayoutSafe() {
		try {
			return getLayoutForToday();
		} catch (Throwable t) {
			LogFacade.error("SplashEventManager sth went wrong getting splash layout ");
		}
		return defaultLayout;
	}
}
