/*
 * Adds an empty chat listener to the application's XMPP manager as soon as it is constructed; each
 * later call to register passes that same listener instance again.
 */
package unique.packagename.messages;

import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.EmptyChatListener;

public class MessageListenerRegistrar {

    private final MessageListener listener = new MessageListener();

    public MessageListenerRegistrar() {
        register();
    }

    public void register() {
        VippieApplication.getXmppManager().addChatListener(listener);
    }

    private class MessageListener extends EmptyChatListener {


    }

}
