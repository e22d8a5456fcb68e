/*
 * A ListView of message threads that owns its adapter and forwards thread loading, clearing,
 * lookup and refresh to it. The adapter is created in the constructor. On detach it is released
 * and dropped, and it is rebuilt on the next attach.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.MessagesThread;

import java.util.Vector;

import unique.packagename.util.BitmapCallbacks;

public class MessageThreadsList extends ListView {

    private MessagesThreadsListAdapter adapter;

    public MessageThreadsList(Context context) {
        super(context);
        initAdapter(context);
    }

    public MessageThreadsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        adapter = new MessagesThreadsListAdapter(getContext());
        setAdapter(adapter);
    }

    /**
     * This calls addThreads at the given position rather than replacing the list; use reset to
     * clear first.
     */
    public void setThreads(int position, Vector<MessagesThread> messagesThreads) {
        adapter.addThreads(position, messagesThreads);
    }

    public void reset() {
        adapter.clearThreads();
    }

    public int getThreadCount() {
        return adapter.getThreadCount();
    }

    public MessagesThread getThread(int position) {
        return (MessagesThread) adapter.getItem(position);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignored while detached, when no adapter exists. A callback wanted after reattach must be set
     * again on the new adapter.
     */
    public void setImageReadyCallback(BitmapCallbacks.OnBitmapLoadedListener<Contact> callback) {
        if (adapter != null) {
            adapter.setContactCallback(callback);
        }
    }

    /**
     * Only builds an adapter after a detach has dropped it; the first attach keeps the one from
     * the constructor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter == null) {
            initAdapter(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter is recreated on reattach. Other methods here use it without a check, so
        // they must not run between detach and reattach.
        setOnItemClickListener(null);
        setOnItemLongClickListener(null);
        setOnItemSelectedListener(null);
        setAdapter(null);
        // Resources are released only after the list has let go of the adapter, and before the
        // field is cleared.
        adapter.releaseResources();
        adapter = null;
        super.onDetachedFromWindow();
    }



}
