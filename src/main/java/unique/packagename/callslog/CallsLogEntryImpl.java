package unique.packagename.callslog;

import com.jalvatra.callslog.CallsLogEntry;

import java.util.Date;

/**
 * A call-log row read from the store. Each row starts as a group of one holding its own id, so a
 * delete of an ungrouped row removes that row.
 */
public class CallsLogEntryImpl extends CallsLogEntry {

	public CallsLogEntryImpl() {
		mGroupCount = 1;
	}

	public void setId(long id) {
		mId = id;
		mGroupIds.add(id);
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void setDisplayName(String displayName) {
		mDisplayname = displayName;
	}

	public void setDate(Date date) {
		mDate = date;
	}
}
