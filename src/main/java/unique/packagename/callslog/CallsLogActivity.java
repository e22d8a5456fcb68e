/*
 * Reads every call from the shared calls log store, merges adjacent entries with the same type and
 * number into one row, and gives the rows to the list adapter. The list reloads on each onResume
 * and whenever the store reports a change. The store listener is added in onCreate and removed in
 * onDestroy, so no callbacks arrive after the screen is gone. A tap passes the row's merged ids
 * and its number to the contact info screen.
 */
package unique.packagename.callslog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.callslog.CallsLogStore;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.TrackedListActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;

/**
 * The calls-log tab: every logged call, newest first, with consecutive calls of one number and
 * type shown as one row. A tap opens the contact screen with that row's calls.
 */
public class CallsLogActivity extends TrackedListActivity implements CallsLogStore.CallLogListener {

	private CallsLogListAdapter adapter;
	/**
	 * Created with the activity, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new CallsLogListAdapter(this, true, false) {
		};
		setListAdapter(adapter);
		VippieApplication.getCallsLogStore().addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadEntries();
	}

	@Override
	protected void onDestroy() {
		VippieApplication.getCallsLogStore().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCallLogChanged() {
		// The store may call back from another thread, so the reload is posted to the handler
		// before it touches the adapter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadEntries();
			}
		});
	}

	private void loadEntries() {
		adapter.setEntries(group(VippieApplication.getCallsLogStore().getAllCalls()));
	}

	/**
	 * Only neighbouring entries merge, and the first entry of each run stays as the row and
	 * absorbs the rest. For example, A-missed, A-missed, B, A-missed gives three rows, and the
	 * first row has a count raised once and the second id added. Entries with a null number never
	 * merge.
	 */
	private static CallsLogEntry[] group(CallsLogEntry[] entries) {
		List<CallsLogEntry> rows = new ArrayList<CallsLogEntry>();
		if (entries != null) {
			CallsLogEntry head = null;
			for (CallsLogEntry entry : entries) {
				if (head != null && head.getType() == entry.getType()
						&& head.getNumber() != null && head.getNumber().equals(entry.getNumber())) {
					head.incrementGroupCount();
					head.addIdToGroup(entry.getId());
				} else {
					head = entry;
					rows.add(entry);
				}
			}
		}
		return rows.toArray(new CallsLogEntry[rows.size()]);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		CallsLogEntry entry = adapter.getEntry(position);
		if (entry == null) {
			return;
		}
		// The ids go into a primitive array so they can travel as a long[] extra.
		List<Long> groupIds = entry.getIdsGroup();
		long[] ids = new long[groupIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = groupIds.get(i);
		}
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("extra_show_call_log", true);
		intent.putExtra("extra_call_log_ids", ids);
		intent.putExtra("extra_call_log_login", entry.getNumber());
		intent.putExtra("extra_call_log_displayname", entry.getDisplayname());
		intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", entry.getNumber());
		startActivity(intent);
	}
}
