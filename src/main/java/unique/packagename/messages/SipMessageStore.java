/*
 * Configures ProtocolMessageStore for SIP: table "messages", type id 0, protocol "sip".
 */
package unique.packagename.messages;

public class SipMessageStore extends ProtocolMessageStore {

	@Override
	protected String getTableName() {
		return "messages";
	}

	@Override
	protected int getTypeId() {
		return 0;
	}

	@Override
	protected String getProtocol() {
		return "sip";
	}
}
