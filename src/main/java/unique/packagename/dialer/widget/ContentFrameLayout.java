/*
 * Base frame layout that inflates a layout resource chosen by the subclass into itself while it is
 * being constructed. It also gives subclasses a Handler through which they can post work.
 * Subclasses supply the layout id and receive the SIP call to show.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvatra.sip.SipCall;

public abstract class ContentFrameLayout extends FrameLayout
{
    /**
     * The handler is bound to the looper of the thread that constructs the view, so posted
     * runnables run on that thread.
     */
    private final Handler handler = new Handler();

    public ContentFrameLayout(Context context)
    {
        super(context);
        inflateContent(context);
    }

    protected void postToHandler(Runnable runnable)
    {
        handler.post(runnable);
    }

    public ContentFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateContent(context);
    }

    public ContentFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflateContent(context);
    }

    private void inflateContent(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // This runs inside the superclass constructor, before the subclass's own field
        // initializers. An override of getContentLayout must therefore return a constant and must
        // not read subclass fields.
        inflater.inflate(getContentLayout(), this);
    }

    public abstract void setCall(SipCall call);


    protected abstract int getContentLayout();
}
