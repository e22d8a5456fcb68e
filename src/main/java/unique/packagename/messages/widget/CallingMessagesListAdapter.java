/*
 * Reuses the messages list adapter's row binding and swaps only the incoming and outgoing row
 * layouts for their calling variants.
 */
package unique.packagename.messages.widget;

import android.content.Context;

import unique.packagename.R;

public class CallingMessagesListAdapter extends MessagesListAdapter {

	public CallingMessagesListAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected int getIncomingLayoutId() {
		return R.layout.messages_incoming_list_row_calling;
	}
	
	@Override
	protected int getOutgoingLayoutId() {
		return R.layout.messages_outgoing_list_row_calling;
	}

}
