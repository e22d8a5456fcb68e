/*
 * Gives a SimpleDateFormat-like object that many threads can use, by keeping a per-thread map from
 * pattern to that thread's own SimpleDateFormat. Each call looks up, or lazily creates, the
 * formatter for this instance's pattern in the current thread's map. As a result, instances with
 * the same pattern share one formatter per thread. setTimeZone therefore changes only the calling
 * thread's formatter, and it affects every instance with that pattern on that thread.
 */
package unique.packagename.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ThreadLocalDateFormat {

    private static final ThreadLocal<Map<String, SimpleDateFormat>> formatCache = new ThreadLocal<Map<String, SimpleDateFormat>>() {
        protected Map<String, SimpleDateFormat> createMap() {
            return new HashMap<String, SimpleDateFormat>();
        };

        @Override
        protected Map<String, SimpleDateFormat> initialValue() {
            return createMap();
        };
    };

    private SimpleDateFormat getFormat(String key) {
        Map<String, SimpleDateFormat> map = formatCache.get();
        SimpleDateFormat ret = map.get(key);
        if (ret == null) {
            ret = new SimpleDateFormat(key);
            map.put(key, ret);
        }

        return ret;
    }

    private final String pattern;

    public ThreadLocalDateFormat(String pattern) {
        super();
        this.pattern = pattern;
    }

    public String format(Date date) {
        return getFormat(pattern).format(date);
    }

    public Date parse(String string) {
        try {
            return getFormat(pattern).parse(string);
        } catch (Throwable e) {
            // ParseException is checked; rethrow throws it unchanged, neither declared nor
            // wrapped.
            throw rethrow(e);
        }
    }

    public void setTimeZone(TimeZone zone) {
        getFormat(pattern).setTimeZone(zone);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
