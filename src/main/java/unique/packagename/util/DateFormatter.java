package unique.packagename.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class DateFormatter {

	/**
	 * Always returns Locale.getDefault(), whatever the context's configuration.
	 */
	private static Locale getLocale(Context context) {
		return Locale.getDefault();
	}

	private static String getTodayString(Context context) {
		return context.getResources().getString(R.string.date_today);
	}

	/**
	 * Formats duration in seconds to format: {@code h:mm:ss}
	 *
	 * @param duration in seconds
	 * @return string representation of duration
	 */
	public static String formatDuration(int duration) {
		// For example 3725 gives "1:02:05". Hours are neither padded nor capped, so 90000 gives
		// "25:00:00".
		int hours = 0;
		int min = 0;
		int sec = 0;

		hours = duration / 3600;
		min = (duration % 3600) / 60;
		sec = (duration % 3600) % 60;

		String minStr = String.valueOf(min);
		String secStr = String.valueOf(sec);

		if (min < 10) {
			minStr = "0".concat(minStr);
		}
		if (sec < 10) {
			secStr = "0".concat(secStr);
		}

		return String.format("%s:%s:%s", hours, minStr, secStr);
	}

	/**
	 * Returns the today label for today's date, the short date otherwise.
	 *
	 * ex. 12/02/13
	 *
	 * @param context Activity's context
	 * @param d Date to convert
	 * @return String representation of date
	 */
	public static String formatDate(Context context, Date d) {
		// The today check uses the device's local calendar day.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getLocale(context));
		if (isToday(d)) {
			return getTodayString(context);
		}
		try {
			return df.format(d);
		}catch(Throwable t){
			return logFormatError(context, d, t);
		}
	}

	/**
	 *
	 *
	 * ex. Dec 2, 2013
	 *
	 * @param context Activity's context
	 * @param d Date to convert
	 * @return String representation of date
     */
	public static String formatShortDate(Context context, Date d) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale(context));
		try {
			return df.format(d);
		}catch(Throwable t){
			return logFormatError(context, d, t);

		}
	}

    /**
     *
     * ex. 12:30 PM
     *
     * @param context Activity's context
     * @param d Date to convert
     * @return String representation of time
     */
	public static String formatTime(Context context, Date d) {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale(context));
		df.setTimeZone(TimeZone.getDefault()); //use local zone.
		try {
			return df.format(d);
		}catch(Throwable t){
			return logFormatError(context, d, t);
		}
    }

	/**
	 * If date is today then returns time.
	 * Returns date otherwise.
	 */
	public static String formatDateOrTime(Context context, Date d) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getLocale(context));
		df.setTimeZone(TimeZone.getDefault()); //use local zone.
		if (isToday(d)) {
			return formatTime(context, d);
		}
		try {
			return df.format(d);
		}catch(Throwable t){
			return logFormatError(context, d, t);
		}
	}

	/**
	 * Reports a non-fatal exception through EasyTracker and returns the fixed text "date", so
	 * callers always get a string back.
	 */
	private static String logFormatError(Context context, Date d, Throwable t){
		String dString = d == null ? "null":d.toString();
		String msg = LogFacade.formatLogMessage("DateAndTimeFOrmater.java", t, dString);
		EasyTracker tracker = EasyTracker.getInstance(context);
		tracker.send(MapBuilder.createException(msg, false).build());
		return "date";

	}

	/**
	 * Formats date and time, ex. 12/02/13 12:30 PM.<br>
	 * For today only the time is returned.
	 *
	 * @param context Activity's context
	 * @param d Date to convert
	 * @return string with time or formatted date and time
	 */
	public static String formatDateTime(Context context, Date d) {
        // Both parts are formatted before the today check. For today only the time is used.
        String date = formatDate(context, d);
		String time = formatTime(context, d);
		// only format date if not today
		if (!isToday(d)) {
			return String.format("%s %s", date, time);
		}
		return time;
	}

	/**
	 * Formats date (or today string) and time on separate lines.
	 *
	 * @param context Activity's context
	 * @param d Date to convert
	 * @return string with today string or formatted date, followed by time
	 */
	public static String formatDateTimeMultiline(Context context, Date d) {
		String date = formatDate(context, d);
		String time = formatTime(context, d);
		// Unlike formatDateTime, this always gives two lines, so today shows the today label above
		// the time.
		return String.format("%s\n%s", date, time);
	}

	/**
	 * A null date is never today.
	 */
	public static boolean isToday(Date date) {
		Date now = Calendar.getInstance().getTime();
		if (date == null || now == null) {
			return false;
		}
		return isSameDay(date, now);
	}

	/**
	 * Compares year, month and day in the default time zone and ignores the time of day. Null
	 * arguments throw NullPointerException.
	 */
	public static boolean isSameDay(Date a, Date b) {
		if (a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDate() == b.getDate()) {
			return true;
		}
		return false;
	}

	/**
	 * Each array holds a regex that recognises the input and the pattern handed to
	 * PatternDateParser to parse it.
	 */
	public static final String[] isoDatePatterns = {
			"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d",
			"yyyy-MM-dd HH:mm:ss"};

	public static final String[] shortYearPatterns = {
			"\\d{2}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d",
			"yy-MM-dd HH:mm:ss"};

	/**
	 * For example "12/02/2013 12:30:00 PM". The regex accepts any two word characters in place of
	 * AM/PM.
	 */
	public static final String[] usDatePatterns = {
			"\\d{2}/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\w{2}",
			"MM/dd/yyyy hh:mm:ss a"
	};

	/**
	 * Parses String date of the following formats.
	 *
	 * yyyy-MM-dd HH:mm:ss.
	 * yy-MM-dd HH:mm:ss.
	 * MM/dd/yyyy hh:mm:ss a.
	 *
	 * Assumes UTC zone.
	 *
	 * @throws java.text.ParseException will be thrown if given date is not in one of the defined formats.
	 */
	public static Date parseDate(String s) throws ParseException {
		return parseDateInZone(s, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Same as {@link #parseDate(String)} but with time zone choice.
	 */
	public static Date parseDateInZone(String s, TimeZone zone) throws ParseException {
		// Each regex must match the whole string, so trailing text or a missing seconds field ends
		// in ParseException. The error offset is always 0.
		if (Pattern.compile(isoDatePatterns[0]).matcher(s).matches()) {
			return parseDateWithPatternInZone(s, isoDatePatterns[1], zone);
		}
		if (Pattern.compile(shortYearPatterns[0]).matcher(s).matches()) {
			return parseDateWithPatternInZone(s, shortYearPatterns[1], zone);
		}
		if (Pattern.compile(usDatePatterns[0]).matcher(s).matches()) {
			return parseDateWithPatternInZone(s, usDatePatterns[1], zone);
		}
		throw new ParseException("Error parsing date: " + s, 0);
	}

	/**
	 * Parses string date in given format.
	 * Assumes UTC.
	 */
	public static Date parseDateWithPattern(String s, String pattern) {
		return parseDateWithPatternInZone(s, pattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 *
	 * Parses date string in given format in specified time zone.
	 * {@see DateFormatter#parseDateWithPattern(String, String)}
	 */
	public static Date parseDateWithPatternInZone(String s, String pattern, TimeZone zone) {
		ThreadLocalDateFormat df = new ThreadLocalDateFormat(pattern);
		df.setTimeZone(zone);
		return df.parse(s);
	}
}
