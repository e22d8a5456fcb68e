/*
 * Contract for instant messaging. It sends raw or composed messages, registers SipMessageListeners
 * and receives info messages through onSipInfo. InstantMessage holds a body, sender, content type,
 * text and timestamp in final fields.
 */
package com.jalvatra.sip;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.sip.SipMessageListener;

public interface MessageManager {
	public static class InstantMessage {
		private final String body;
		private final SipUri from;
		private final String contentType;
		private final String text;
		/**
		 * Set to "" by both constructors and has no getter.
		 */
		private final String subject;
		private final Date date;
		
		public InstantMessage(String body, SipUri from, String contentType, String text) {
			super();
			this.body = body;
			this.from = from;
			this.contentType = contentType;
			this.text = text;
			// Stamps the message with the current time when it is built.
			this.date = Calendar.getInstance().getTime();
			subject = "";
		}
		
		public InstantMessage(String body, SipUri from, String contentType, String text, Date date) {
			super();
			this.body = body;
			this.from = from;
			this.contentType = contentType;
			this.text = text;
			// A null date falls back to the current time, so getDate never returns null.
			if (date == null) {
				this.date = Calendar.getInstance().getTime();
			} else {
				this.date = date;
			}
			subject = "";
		}
		
		public String getBody() {
			return body;
		}
		
		public SipUri getFrom() {
			return from;
		}
		
		public String getContentType() {
			return contentType;
		}
		
		public String getText() {
			return text;
		}

		public Date getDate() {
			return date;
		}
	}
	
	/**
	 * Note that addListener and removeListener below take SipMessageListener, not this nested
	 * type.
	 */
	public interface MessageListener {
		public void onMessageReceived(MessageManager manager, InstantMessage message);
		public void onMessageStatus(MessageManager manager, InstantMessage message, String status);
	}
	
	/**
	 * Send sip instant message
	 */
	public boolean sendRawMessage(String destinationUri, String subject, String body, SipUri source);
	public boolean sendMessage(InstantMessage message, String imdnId);
	public void addListener(SipMessageListener sipMessageListener);
	public void removeListener(SipMessageListener sipMessageListener);
	public void onSipInfo(SipUri to, String message);
}
