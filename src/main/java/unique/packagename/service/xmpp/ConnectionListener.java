/*
 * Declares an empty listener type accepted by XmppService.addConnectionListener.
 */
package unique.packagename.service.xmpp;

public interface ConnectionListener {
}
