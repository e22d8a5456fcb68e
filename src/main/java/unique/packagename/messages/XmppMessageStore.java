/*
 * Concrete store for XMPP chat: table xmpp_messages, chat type id 1 and the "xmpp" address prefix,
 * with conversations keyed by login through LoginMessageStore.
 */
package unique.packagename.messages;

public class XmppMessageStore extends ProtocolMessageStore {

    @Override
    protected String getTableName() {
        return "xmpp_messages";
    }

    @Override
    protected int getTypeId() {
        return 1;
    }

    @Override
    protected String getProtocol() {
        return "xmpp";
    }




}
