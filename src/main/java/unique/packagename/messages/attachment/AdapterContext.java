/*
 * Holds the Android context, a handler and the list adapter so attachment rows reach all three
 * through one reference.
 */
package unique.packagename.messages.attachment;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;

public class AdapterContext {
	Context context;
	BaseAdapter adapter;
	Handler handler;
	public AdapterContext(Context context, Handler handler, BaseAdapter adapter) 
	{
		this.context = context;
		this.handler = handler;
		this.adapter = adapter;
	}
	
}
