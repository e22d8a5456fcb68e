/*
 * Declares an empty listener type that XmppService accepts for chat events.
 */
package unique.packagename.service.xmpp;

public interface ChatListener {
}
