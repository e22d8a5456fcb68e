/*
 * Receives notice when the message store as a whole, or a single message, changes.
 */
package unique.packagename.sdkwrapper.messages;

import com.jalvatra.messages.Message;

public interface IMessagesRepositoryListener {

    void onMessageRepositoryChanged(int arg);

    void onMessageChanged(Message message);

}
