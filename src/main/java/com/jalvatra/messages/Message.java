/*
 * Holds one chat message (id, type, peer address, login, body, date, a status bit set and an
 * attachment type), plus static helpers that build and parse the "~[ID:...]" and "~[CONF:...]"
 * text markers that pair outgoing messages with their confirmations. The read, sent and delivered
 * setters toggle single bits of the shared status int through setBits and clearBits. Direction is
 * derived only from the lowest bit of that int.
 */
package com.jalvatra.messages;

import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.util.Date;
import java.util.UUID;

public class Message {
	public static final int DIRECTION_INCOMING = 0;	
	public static final int DIRECTION_OUTGOING = 1;
	
	/**
	 * Each format wraps one %s argument: with "abc" they give "~[ID:abc]" and "~[CONF:abc]", which
	 * the parse methods below split again using idMark, idConfMark and idCloseMark.
	 */
	public static final String outgoingConfirmationIdFormat = "~[ID:%s]";
	public static final String incomingConfirmationIdFormat = "~[CONF:%s]";

	public static final String idMark = "~[ID:";
	public static final String idConfMark = "~[CONF:";
	public static final String idCloseMark = "]";
	
	private long mId;
	private int mType;
	private String mAddress;
	private String mLogin;
	private String mBody;
	private Date mDate;
	// status bits: 1 = outgoing, 2 = read, 4 = sent, 8 = delivered
	private int mStatus;
	private int mAttachmentType;
	
	private String mVippieConfirmationId;
		
	protected Message(long id, int type, String address, String login, String body, Date date, int status, int attachmentType, String vippieConfirmationId) {
		this.mId = id;
		this.mType = type;
		this.mAddress = address;
		this.mLogin = login;
		this.mBody = body;
		this.mDate = date;
		this.mStatus = status;
		this.mAttachmentType = attachmentType;
		this.mVippieConfirmationId = vippieConfirmationId;
	}
	
	/**
	 * The Date reference is shared, not cloned. The copy's mVippieConfirmationId is filled from
	 * getConfirmationId() (the id as text, or the body's hash), not from the source's field, so
	 * containVippieConfirmation() returns true on such a copy.
	 */
	protected Message(Message message) {
		mId = message.getId();
		mType = message.getType();
		mAddress = message.getAddress();
		mLogin = message.getLogin();
		mBody = message.getBody();
		mDate = message.getDate();
		mStatus = message.getStatus();
		mAttachmentType = message.getAttachmentType();
		mVippieConfirmationId = message.getConfirmationId();
	}
	
	public long getId() {
		return mId;
	}
	
	public void setId(long id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	protected void setType(int mType) {
		this.mType = mType;
	}

	public String getAddress() {
		return mAddress;
	}

	protected void setAddress(String address) {
		this.mAddress = address;
	}

	public String getLogin() {
		return mLogin;
	}

	protected void setLogin(String mLogin) {
		this.mLogin = mLogin;
	}

	public String getBody() {
		return mBody;
	}

	protected void setBody(String body) {
		this.mBody = body;
	}

	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}

	public int getStatus() { 
		return mStatus;
	}

	protected void setSatus(int status) {
		this.mStatus = status;
	}
	
	public boolean isRead() {
		return (mStatus & 2) != 0; 
	}

	public void setAsRead(boolean bRead) {
		mStatus = bRead ? setBits(mStatus, 2) : clearBits(mStatus, 2);
	}

	public boolean isSent() {
		return (mStatus & 4) != 0; 
	}

	public void setAsSent(boolean bSent) {
		mStatus = bSent ? setBits(mStatus, 4) : clearBits(mStatus , 4);
	}
	
	public boolean isDelivered() {
		return (mStatus & 8) != 0; 
	}
	
	public void setAsDelivered(boolean bDelivered) {
		mStatus = bDelivered ? setBits(mStatus, 8) : clearBits(mStatus , 8);
	}
	
	/**
	 * Changes only the parameter's local copy and returns the result, so callers must assign it
	 * back; for example, setBits(1, 4) gives 5 and clearBits(5, 4) gives 1.
	 */
	protected int setBits(int val, int flag){
		return val |= flag;
	}
	
	protected int clearBits(int val, int flag){
		return val &= ~flag;
	}
	
	/**
	 * Status 5 (bits 1 and 4) gives DIRECTION_OUTGOING, and status 2 gives DIRECTION_INCOMING.
	 */
	public int getDirection() {		
		return ( (mStatus & 1) != 0 ) ? DIRECTION_OUTGOING : DIRECTION_INCOMING;  
	}
	
	@Override
	public String toString() {
		return String.format("id: %d address: %s body: %s isRead: %b isSent: %b", mId, mAddress, mBody, isRead(), isSent());
	}

	public static int determineMessageTypeFromUriScheme(Uri uri) {
		// The match is exact and case-sensitive, and a null scheme yields 0 because equals is
		// called on the literal.
		if ( "xmpp".equals(uri.getScheme())) {
			return 1;
		} else {
			return 0;
		}
	}

	public String getConfirmationId () {
		// An id of 0 or below counts as unsaved and falls back to the body's hashCode text, so two
		// unsaved messages with equal bodies share one confirmation id.
		if(mId > 0){
			return String.valueOf(mId);
		}
		else{
			LogFacade.warning("Confirmation id calculated from message body");
			return String.valueOf(mBody.hashCode());
		}
	}
	
	public int getAttachmentType(){
		return mAttachmentType;
	}
		
	public static  String createOnOutgoingMessageConfirmationId(){
		return createOnOutgoingMessageConfirmationId("");
	}
	
	public static  String createOnOutgoingMessageConfirmationId(String oldID){
		String idString;

		if(!"".equals(oldID)){
			idString = String.format(Message.outgoingConfirmationIdFormat, oldID);
		}else{
			// Characters 2 to 7 of the UUID string lie inside its first eight-digit group, so the
			// id is six hex digits with no hyphen.
			idString = String.format(Message.outgoingConfirmationIdFormat, UUID.randomUUID().toString().substring(2,8));
		}
		return idString;
	}

	public static  String createOnIncomingMessageConfirmationId(String id){
		String idString = String.format(Message.incomingConfirmationIdFormat, id);
		return idString;
	}
	
	/**
	 * ~[CONF:6e96b340-af75-493c-9821-f9001de0402d]what up
	 */
	
	public static String getVippieConfId(String message){
		String id = "";
		
		// The close mark is searched from the mark's start. For "~[CONF:abc]hi", from is 0, the
		// mark length is 7 and to is 10, giving "abc". If either mark is missing, "" is returned.
		int from = message.indexOf(idConfMark);
		if(-1 != from){
			int to = message.indexOf(idCloseMark,from);
			if(-1 != to){
				id = message.substring(from + idConfMark.length(), to);
			}
		}
		return id;
	}

	/**
	 * ~[ID:6e96b340-af75-493c-9821-f9001de0402d]what up
	 */
	
	public static String getVippieIDId(String message){
		String id = "";
		
		// This is the same scan with the five-character idMark, so "~[ID:x9]hi" yields "x9".
		int from = message.indexOf(idMark);
		if(-1 != from){
			int to = message.indexOf(idCloseMark,from);
			if(-1 != to){
				id = message.substring(from + idMark.length(), to);
			}
		}
		return id;
	}
	
	public String getRawVippieIDid(){
		String id = getVippieIDId(mVippieConfirmationId);
		return id;
	}
	
	/**
	 * ~[ID:6e96b340-af75-493c-9821-f9001de0402d]
	 */
	
	public static String trimConfirmationMark(String message){
		// For "~[ID:x1]hello", to is 7 and substring(8) gives "hello"; any text before the mark is
		// also dropped. If no "]" follows, to is -1 and substring(0) returns the whole message.
		int from = message.indexOf(idMark);
		if(-1 != from){
			int to = message.indexOf(idCloseMark,from);
			String res = "";
			try{
				res = message.substring(to + 1);
			}
			catch(Exception e){
			}
			return res;
		}
		else{
			return message;
		}
	}
	
	public boolean containVippieConfirmation(){
		if(mVippieConfirmationId != null){
			return true;
		}
		else{
			return false;
		}
	}
	
	public String getVippieConfirmationId(){
		return mVippieConfirmationId;
	}
	
	public boolean isOutgoing(){
		if(getDirection() == DIRECTION_OUTGOING){
			return true;
		}
		else{
			return false;
		}
	}

} // end of public class Message
