/*
 * Sends an incoming message to a handler. Text starting with SIPLINK_COMMAND is split into CRLF
 * lines, and each line is parsed and passed to the siplink manager. Other messages are chosen by
 * body: the plain forwarder for text or no body, the CPIM handler for message/cpim.
 */
package com.jalvatra.sip;

import com.jalvatra.util.LogFacade;

public class ContentTypeHandler {

	public static void handle(ISipManager mListener,
			MessageManager.InstantMessage mMessage) {
		ContentHandler handler = null;
		// The text must be non-null, since startsWith is called on it before anything else.
		final String text = mMessage.getText();
		final String body = mMessage.getBody();

		if (text.startsWith("SIPLINK_COMMAND")) {

			// Assumes the listener's siplink manager is an AbstractSiplinkManager.
			AbstractSiplinkManager siplinkManager = (AbstractSiplinkManager) mListener.getSiplinkManager();

			LogFacade.debug("ContentTypeHandler: siplinkManager mMessage id set to:" +
							mMessage.getContentType());

			final String[] split = text.split("\r\n");
			for (final String line : split) {
				// String.split drops trailing empty strings but keeps inner ones, so "a\r\n\r\nb"
				// yields an empty middle line, which is skipped here.
				if (line != null && !line.equals("")) {

					final SiplinkManager.SiplinkCommand command = AbstractSiplinkManager.parseCommand(
							line);

					// Each command whose type is not 6 records the message's content type as
					// pending before it is handled.
					if (command.getType() != 6) {
								siplinkManager.setPendingCommand(mMessage.getContentType());								
					}

					siplinkManager.handleCommand(command);
				}
			}
		} else if (body != null) {
			// Trimmed and lowercased, so " Text/Plain" matches the text/ branch.
			final String contentType = body.trim().toLowerCase();
			if (contentType.startsWith("text/")) {
				handler = new SipMessageForwarder();
			} else if (contentType.startsWith("message/cpim")) {
				handler = new CpimMessageHandler();
			} else {
				LogFacade.warning("ContentTypeHandler: unsuported content type: " +
						contentType);
			}
		} else {
			handler = new SipMessageForwarder();
		}

		if (handler != null) {
			handler.handle(mListener, mMessage);
		}
	}
}
