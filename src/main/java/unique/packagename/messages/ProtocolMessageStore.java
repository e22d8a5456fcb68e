/*
 * Adds nothing to LoginMessageStore; XmppMessageStore extends it and supplies the table, type id
 * and prefix.
 */
package unique.packagename.messages;

public abstract class ProtocolMessageStore extends LoginMessageStore {


}
