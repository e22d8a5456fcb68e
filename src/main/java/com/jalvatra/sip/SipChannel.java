/*
 * Contract for a command channel. It connects and disconnects, sends raw commands, sets levels and
 * mode, and reports messages, contact info and errors to listeners.
 */
package com.jalvatra.sip;

public interface SipChannel {
	static class ContactInfo {
		public final String sender;
		public final String receiver;
		public final String host;
		public final String port;
		
		/**
		 * Private, so parse is the only way to build a ContactInfo.
		 */
		private ContactInfo(String sender, String receiver, String host, String port) {
			super();
			this.sender = sender;
			this.receiver = receiver;
			this.host = host;
			this.port = port;
		}
		
		/**
		 * A null payload, or any field count other than four, gives an all-null ContactInfo
		 * instead of an exception. For example, "a;b;h;5060" gives sender a, receiver b, host h
		 * and port "5060" as text. "a;b;c;" splits into only three fields, because trailing empty
		 * strings are dropped, so it gives all nulls.
		 */
		public static ContactInfo parse(String payload) {
			if (payload == null)
				return new ContactInfo(null, null, null, null);
			final String[] fields = payload.trim().split(";");
			if (fields.length != 4)
				return new ContactInfo(null, null, null, null);
			return new ContactInfo(fields[0], fields[1], fields[2], fields[3]);
		}
	}

	static class ChannelException extends Exception {
		public ChannelException() {}

		public ChannelException(Throwable ex) {
			super(ex);
		}
	}

	static class CommandResult {
		private int code;
		private String message;

		/**
		 * Package-private, so only code in this package builds results.
		 */
		CommandResult(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	interface ChannelListener {
		void onMessage(SipChannel channel, String message);

		void onContactInfo(SipChannel channel, ContactInfo contact);

		void onError(SipChannel channel, String error);
	}

	void addListener(ChannelListener listener);

	void removeListener(ChannelListener listener);

	void sendRaw(String command) throws ChannelException;

	void connect() throws ChannelException;

	void disconnect() throws ChannelException;

	void setLevels(int mic, int out) throws ChannelException;

	void setMode(int mode) throws ChannelException;
}
