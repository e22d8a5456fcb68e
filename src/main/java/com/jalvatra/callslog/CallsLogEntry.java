/*
 * Holds one call-log record: number, resolved name, direction, duration and date. The
 * package-private constructor sets these once, and getters read them. Grouping state can change:
 * incrementGroupCount and addIdToGroup let several calls be folded into one entry. The count and
 * the collected ids are kept apart, so callers must update both. The tag is a free slot where
 * callers can attach their own object.
 */
package com.jalvatra.callslog;

import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.Date;

public class CallsLogEntry {
	
	protected String    mNumber;							//Caller id number.
	protected String	mDisplayname;						//Resolved name.
	protected int		mType;								//Call direction.
	protected int		mDuration;							//Call duration.
	protected Date      mDate;								//Date for call. 
	protected Object 	mTag;
	protected int       mGroupCount;
	/**
	 * getIdsGroup returns this list itself, so changes made through it change this entry.
	 */
	protected ArrayList<Long> mGroupIds = new ArrayList<Long>();
	
	/**
	 * Neither constructor sets this, so it stays null unless something else assigns it. toString
	 * formats it with %d, which prints "null" for a null Long.
	 */
	protected Long		mId;								//Store id.
	
	protected CallsLogEntry(){}
	
	CallsLogEntry(String number, int type, int duration, Date date, String displayname) {
		mNumber = number;
		mType = type;
		mDuration = duration;
		mDate = date;
		mDisplayname = displayname;
	}
	
	
	public Long getId() {
		return mId;
	}
	
	
	public String getNumber() {
		return mNumber;
	}
	
	
	public int getType() {
		return mType;
	}
	
	
	public int getDuration() {
		return mDuration;
	}
	
	
	public Date getDate() {
		return mDate;
	}
	
	public Object getTag() {
		return mTag;
	}
	
	public void setTag(Object tag) {
		mTag = tag;
	}
	
	public String getDisplayname() {
		return mDisplayname;
	}
	
	public void incrementGroupCount() {
		mGroupCount++;
		
		LogFacade.debug("CallsLogEntry incrementGroupCount: " + mGroupCount + " for number: " + mDisplayname);
	}
	
	
	public int getGroupCount() {
		return mGroupCount;
	}
	
	public void addIdToGroup(Long id) {
		mGroupIds.add(id);
	}
	
	public ArrayList<Long> getIdsGroup() {
		return mGroupIds;
	}
	
	
	@Override
	public String toString() {
		return String.format("id: %d name: %s date: %s", mId , mDisplayname, mDate);
	}
}
