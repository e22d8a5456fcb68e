package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import unique.packagename.R;

/**
 * Dialpad widget, a cluster of dialpad buttons. Dialpad displays numbers, Latin letters and some
 * additional characters. It manages its own vibrations, sounds and Vippie check asks.
 *
 */
public class DialpadContacts extends Dialpad {

	/** Dialpad constructor to use when creating view from code.
     * 
     * @param context
     *            the Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public DialpadContacts(Context context) {
        super(context);
    }

 
    public DialpadContacts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Disabling checkrate here makes every key press hide the checkrate line and skip rate
     * lookups.
     */
    public void setContactsMode() {
        hideButton.setVisibility(View.GONE);
        checkrateEnabled = false;
    }

    @Override
    protected int getLayoutId() {
        // Same layout as Dialpad; only the behaviour set by setContactsMode differs.
        return R.layout.dialer_dialpad;
    }
}
