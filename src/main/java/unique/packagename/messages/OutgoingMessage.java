/*
 * The Message class the stores build for every row they read and the factory uses for new
 * messages. The two static creators build unsaved messages with id -1 and no folder and differ in
 * the value passed as status: getPlainType gives 0 and getTextType gives 1.
 */
package unique.packagename.messages;

import com.jalvatra.messages.Message;

import java.util.Date;

public class OutgoingMessage extends Message {

    protected OutgoingMessage(long id, int chatTypeId, String address, String login, String body, Date date, int status, String folder, int attachmentType, String deliveryId) {
        super(id, chatTypeId, address, login, body, date, status, attachmentType, deliveryId);
    }

    /**
     * For messages without a delivery id; the empty string fills that field.
     */
    public static Message createMessage(int chatTypeId, String address, String login, String body, Date date, int attachmentType) {
        return new OutgoingMessage(-1, chatTypeId, address, login, body, date, OutgoingMessage.getPlainType(), null, attachmentType, "");
    }

    public static Message createMessageWithText(int chatTypeId, String address, String login, String body, Date date, int attachmentType, String deliveryId) {
        return new OutgoingMessage(-1,chatTypeId, address, login, body, date, OutgoingMessage.getTextType(), null, attachmentType, deliveryId);
    }


    public static int getPlainType() {
        return 0;
    }

    public static int getTextType() {
        return 1;
    }



}
