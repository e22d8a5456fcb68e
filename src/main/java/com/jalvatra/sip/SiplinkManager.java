package com.jalvatra.sip;

/**
 * Command channel to the server's "siplink" user: requests go out as SIPLINK_COMMAND messages and
 * the parsed replies reach the listeners.
 */
public interface SiplinkManager extends VoiceChannel {

	public static class SiplinkException extends VoiceChannel.ChannelException {
		public SiplinkException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * One parsed command line: type as chosen by AbstractSiplinkManager.parseCommand (0 when not
	 * recognised) and its argument (may be null).
	 */
	public static class SiplinkCommand {
		private final int type;
		private final String argument;

		public SiplinkCommand(int type, String argument) {
			this.type = type;
			this.argument = argument;
		}

		public int getType() {
			return type;
		}

		public String getArgument() {
			return argument;
		}
	}

	/**
	 * Result of a rate command, kept as the text the server sent.
	 */
	public static final class SiplinkEventType {
		private final String value;

		private SiplinkEventType(String value) {
			this.value = value;
		}

		public static SiplinkEventType fromString(String value) {
			return new SiplinkEventType(value);
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public interface SiplinkListener {
		void onContactsEvent(SiplinkManager manager, String argument);

		void onCommandResult(SiplinkManager manager, SiplinkEventType result);

		void onCommandError(SiplinkManager manager, String error);
	}

	void addListener(SiplinkListener listener);

	void removeListener(SiplinkListener listener);

	void checkRate(String destination) throws SiplinkException;

	void getVoiceMail() throws SiplinkException;

	void getAccountState() throws SiplinkException;
}
