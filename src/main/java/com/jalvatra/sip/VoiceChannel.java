package com.jalvatra.sip;

/**
 * The voicemail commands of the siplink channel (SiplinkManager extends it): delete a message and
 * set its type (e.g. 1 heard) on the server.
 */
public interface VoiceChannel {

	public static class ChannelException extends Exception {
		public ChannelException(Throwable cause) {
			super(cause);
		}
	}

	void deleteVoicemail(int messageId) throws ChannelException;

	void setVoicemailType(int messageId, int messageType) throws ChannelException;
}
