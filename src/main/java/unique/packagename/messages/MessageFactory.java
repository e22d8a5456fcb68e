/*
 * Creates an outgoing text or attachment message, sets its sent flag and saves it through the
 * application's message store in one call. Both methods return the saved message, or null after
 * logging when building or saving throws.
 */
package unique.packagename.messages;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.util.LogFacade;

import java.util.Calendar;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.attachment.AttachmentHelper.AttachmentInfo;

public class MessageFactory {

    public static Message createTextMessage(String address, String body, String login, int type, boolean isSent, String deliveryId) {

        Message message = null;
        try {
            // This MessageStore is the imported com.jalvatra type, not the same-named class in
            // this package.
            MessageStore msgStore = VippieApplication.getMessageStore();
            // The body is tilde-escaped before storage, so "a~b" is saved as "a~~b". The message
            // gets the current time, id -1, attachment type -1 and the given delivery id.
            message = OutgoingMessage.createMessageWithText(
                    type,
                    address,
                    login,
                    TildeEscaper.escape(body),
                    Calendar.getInstance().getTime(),
                    -1,
                    deliveryId);

            message.setAsSent(isSent);
            msgStore.saveMessage(message, true);
        } catch (Exception ex) {
            LogFacade.warning(ex);
            return null;
        }

        return message;

    }

    /**
     * Same flow as createTextMessage, except that the attachment type is derived from the parsed
     * body.
     */
    public static Message createAttachmentMessage(String address, String body, String login, int type, boolean isSent, String deliveryId) {

        Message message = null;
        try {
            // A body that parse does not recognise gives attachment type -1. The body path is
            // stored without tilde escaping.
            AttachmentInfo inf = AttachmentInfo.parse(body);
            MessageStore msgStore = VippieApplication.getMessageStore();
            message = OutgoingMessage.createMessageWithText(
                    type,
                    address,
                    login,
                    body,
                    Calendar.getInstance().getTime(),
                    AttachmentHelper.getAttachmentType(inf),
                    deliveryId);

            message.setAsSent(isSent);
            msgStore.saveMessage(message, true);
        } catch (Exception ex) {
            LogFacade.warning(ex);
            return null;
        }

        return message;

    }
}
