/*
 * A ButtonGroupLayout whose layout resource and button ids come from an EventHandler, which is
 * told when the bar is inflated and when a button is released. setEventHandler stores the handler
 * and inflates again at once, so the handler's layout and ids take effect. Without a handler, the
 * default bottom_bar layout is used with null button ids. Detaching from the window drops the
 * handler.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class BottomBar extends ButtonGroupLayout {

    public interface EventHandler {

        public void onBarReady(BottomBar bar);

        public void onButtonPressed(Button b);

        public int getLayoutResId();

        public int[] getButtonIds();

    }

    private EventHandler listener;

    public BottomBar(Context context) {
        super(context);
        setup(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
    }

    @Override
    protected void onButtonUp(Button b) {
        b.onPress();
        if (listener != null) {
            listener.onButtonPressed(b);
        }
    }

    @Override
    public void inflateLayout() {
        super.inflateLayout();
        if (listener != null) {
            listener.onBarReady(this);
        }
    }

    @Override
    protected int getLayoutId() {
        if (listener != null) {
            return listener.getLayoutResId();
        }
        return R.layout.bottom_bar;
    }

    @Override
    protected int[] getButtonsIds() {
        if (listener != null) {
            return listener.getButtonIds();
        }
        return null;
    }

    public void setEventHandler(EventHandler m) {
        listener = m;
        // Inflating here applies the handler's layout and ids, and then calls onBarReady through
        // the override above.
        inflateLayout();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

}
