package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * Dialpad widget, a cluster of dialpad buttons. Dialpad displays numbers, Latin letters and some
 * additional characters. It manages its own vibrations, sounds and Vippie check asks.
 *
 */
public class DialpadCalling extends Dialpad {

	/** Dialpad constructor to use when creating view from code.
     * 
     * @param context
     *            the Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public DialpadCalling(Context context) {
        super(context);
    }

 
    public DialpadCalling(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        // The inherited buttons and wiring are used with the calling layout, so it needs the same
        // view ids.
        return R.layout.calling_dialpad;
    }
}
