/*
 * A RelativeLayout for the emoticon picker that stores one listener for picked emoticons and names
 * the picker's content layout resource.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import unique.packagename.R;
import unique.packagename.messages.Emoticons;

public class EmotIconsLayout extends RelativeLayout {

    private EmotIconPickedListener listener;


    /**
     * Callback that receives the emoticon the user chose.
     */
    public interface EmotIconPickedListener {
        public void onEmotIconPicked(Emoticons.Emoticon emoticon);
    }

    public EmotIconsLayout(Context context) {
        super(context);
    }

    public EmotIconsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmotIconPickedListener(EmotIconPickedListener listener) {
        this.listener = listener;
    }

    protected int getContentLayoutId() {
        return R.layout.messages_emot_icons_picker;
    }
}
