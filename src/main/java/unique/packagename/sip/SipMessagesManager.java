/*
 * Moves SIP instant messages and SIP INFO payloads between the SIP service and the app's message
 * store, notifications and listeners. MessagesReceiver turns the service's broadcasts into
 * incoming messages, delivery results and INFO events. Incoming messages reach notifyMessage,
 * which handles the confirmation marks exchanged with peers before storing the text and notifying.
 * Outgoing messages and INFO requests go to the bound service through SipManager, with the target
 * host taken from the current registration when it is missing. INFO bodies reach registered
 * listeners as typing notifications, while presence callbacks are ignored.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessageStore;
import com.jalvatra.sip.AbstractSipMessageManager;
import com.jalvatra.sip.ContentTypeHandler;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.MessageManager.InstantMessage;
import com.jalvatra.sip.PresenceManager.PresenceListener;
import com.jalvatra.sip.SipRegistration;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.attachment.AttachmentHelper.AttachmentInfo;
import unique.packagename.features.voicemail.MainVoicemailActivity;
import unique.packagename.messages.OutgoingMessage;
import unique.packagename.util.NotificationHelper;

public class SipMessagesManager extends AbstractSipMessageManager implements PresenceListener {
    
    /**
     * Each action is checked by its own if, so an intent is handled by the branch matching its
     * action and the others are skipped.
     */
    public static class MessagesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("unique.packagename.MESSAGE_RECEIVED".equals(action)) {
                String from = intent.getStringExtra("EXTRA_MESSAGE_FROM");
                String contentType = intent
                        .getStringExtra("EXTRA_CONTENT_TYPE");
                String text = intent.getStringExtra("EXTRA_MESSAGE_BODY");
                String id = intent.getStringExtra("EXTRA_MESSAGE_ID");
                LogFacade.info("Message Received: form=" + from + " content-type: " + contentType
                        + " body: " + text + " messageId=" + id);
                // The parsed sender and text go to the content-type handler with the app's SIP
                // manager, and the same text is also checked for voicemail.
                InstantMessage m = new InstantMessage(contentType, SipUri.parse(from), id, text);
                ContentTypeHandler.handle(VippieApplication.getSipManager(), m);
                
                MainVoicemailActivity.checkVoicemailMessage(text);
            }
            if ("unique.packagename.MESSAGE_SEND_STATUS".equals(action)) {
                String to = intent.getStringExtra("EXTRA_MESSAGE_TO");
                String id = intent.getStringExtra("EXTRA_MESSAGE_CONFIRMATION_ID");
                // A missing status defaults to -1. Only a 2xx SIP status, for example 200 or 202,
                // records the message as delivered; any other value, such as 404 or the default,
                // records it as failed.
                int status = intent.getIntExtra("EXTRA_STATUS", -1);

                MessageStore store = VippieApplication.getMessageStore();
                if (status >= 200 && status < 300) {
                    store.addMessage(to, id, true);
                    LogFacade.debug("Sip Messages confirm: " + to);
                } else {
                    store.addMessage(to, id, false);
                    LogFacade.debug("Sip Messages not confirm: " + to);
                }
            }
            if ("unique.packagename.SIP_INFO_MSG".equals(action)) {
                String sipMessage = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
                SipUri senderUri = parseSipInfoUri(sipMessage);
                String xmlBody = extractSipInfoXml(sipMessage);
                // The INFO event is forwarded only when both a sender and a non-empty XML part
                // were found.
                if(senderUri != null && !"".equals(xmlBody)) {
                    VippieApplication.getSipManager().getMessageManager().onSipInfo(senderUri, xmlBody);
                }
            }
        }
    }

    /**
     * Support for listeners
     */
    private final CopyOnWriteArraySet<SipMessageListener> listeners = new CopyOnWriteArraySet<SipMessageListener>();

    /**
     * Listeners are kept in a set, so adding one twice has no effect, and the copy-on-write set
     * lets listeners be added or removed while onSipInfo iterates.
     */
    @Override
    public void addListener(SipMessageListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(SipMessageListener l) {
        listeners.remove(l);
    }

    /**
     * Presence changes, presence clears and note changes are ignored here; only SIP INFO reaches
     * the listeners.
     */
    @Override
    public void onPresenceChanged(SipUri senderUri, int callId, String method) {
    }

    @Override
    public void onSipInfo(SipUri senderUri, String sipInfoBody) {
        // Every SIP INFO body is passed to each listener as a typing notification, with no check
        // of its content.
        for (SipMessageListener l : listeners) {
            l.onTypingNotification(senderUri, sipInfoBody);
        }
    }

    @Override
    public void onPresenceCleared() {
    }

    /**
     * Protected, like the setManager and clearManager overrides below, so classes in this package
     * such as SipManager can build and link it.
     */
    protected SipMessagesManager() {
    }

    @Override
    protected void notifyMessage(InstantMessage message) {
        MessageStore store = VippieApplication.getMessageStore();
        String msg = message.getText();
        String confirmationId = com.jalvatra.messages.Message.getVippieConfId(msg);
        // A text carrying a confirmation id is a peer's receipt for an earlier outgoing message:
        // the matching thread is deleted and the method returns without storing, notifying or
        // calling the parent.
        if (!"".equals(confirmationId)) {
            // received confirmation for SIP sms
            LogFacade.info("Sip messages manager: confirming outgoing sms: " + msg);
            store.deleteThread(com.jalvatra.messages.Message
                    .createOnOutgoingMessageConfirmationId(confirmationId));
            return;
        } else {
            String vippieID = com.jalvatra.messages.Message.getVippieIDId(msg);
            // Otherwise a message carrying an id is answered with a text/plain receipt sent to the
            // sender's user at the server chosen for that number; a sender without a user part is
            // only logged.
            if (!"".equals(vippieID)) {
                String vippieConfirmationId = com.jalvatra.messages.Message
                        .createOnIncomingMessageConfirmationId(vippieID);
                String fromUser = message.getFrom().getUser();
                if (!"".equals(fromUser)) {
                    String fromServer = SipServersManager.getServerForNumber(fromUser);
                    SipUri confirmationUri = SipUri.create(fromUser, fromServer, "", "");
                    InstantMessage confirmationMessage = new InstantMessage("text/plain",
                            confirmationUri, null, vippieConfirmationId);
                    LogFacade.info("Sip messages manager: confirming incoming sms for: "
                            + confirmationUri.getUriString());
                    sendMessage(confirmationMessage, "-1");
                } else {
                    LogFacade.error("Sip messages manager: problem confirming incoming sms for: "
                            + message.getFrom());
                }
            }
        }
        // The confirmation mark is stripped before the text is parsed for an attachment, stored or
        // shown.
        String trimmed = com.jalvatra.messages.Message.trimConfirmationMark(msg);
        AttachmentInfo info = AttachmentInfo.parse(trimmed);
        // Only a sender with a display name is stored and notified, with that display name turned
        // into an international number used as the phone number.
        if (message.getFrom().getDisplayName() != null) {
            String phoneNumber = SipServersManager.toInternationalNumber(message.getFrom()
                    .getDisplayName());
            store.saveMessage(OutgoingMessage.createMessage(0,
                    phoneNumber, message.getFrom().getUser(), trimmed, message.getDate(),
                    AttachmentHelper.getAttachmentType(info)), false);
            ArrayList<String> messages = VippieApplication.getReceivedMessages();
            // An entry in the app's received list equal to this message's content-type string
            // suppresses the notification once and is removed; the message has already been saved
            // either way.
            if (messages != null && messages.contains(message.getContentType())) {
                LogFacade.info("SipMessagesManager: Message already recieved, ignoring.");
                VippieApplication.removeReceivedMessage(message.getContentType());
            } else {
                NotificationHelper.showMessageNotification(0,
                        VippieApplication.getContext(), phoneNumber, trimmed, message.getFrom().getUser());
            }
        }
        super.notifyMessage(message);
    }

    @Override
    protected void notifyMessageWithInfo(InstantMessage message, String info) {
        super.notifyMessageWithInfo(message, info);
    }

    /**
     * Returns the text from the first <?xml up to and including the first </info> after it, so
     * INFO headers followed by <?xml ...?><info>...</info> give just that XML. A body with <?xml
     * at index 0 or with none gives an empty string, as does any exception, for example from a
     * null body.
     */
    public static String extractSipInfoXml(String sipInfoBody) {
        try {
            int firstStartIndex = sipInfoBody.indexOf("<?xml");
            int lastEndIndex = sipInfoBody.indexOf("</info>", firstStartIndex) + "</info>".length();
            if (firstStartIndex > 0 && lastEndIndex > 0) {
                String xmlInfoBody = sipInfoBody.substring(firstStartIndex, lastEndIndex);
                return xmlInfoBody;
            } else {
                return "";
            }
        } catch (Exception ex) {
            LogFacade.warning("SipMessagesManager: error parsing sipinfo: " + sipInfoBody, ex);
            return "";
        }
    }

    /**
     * Prefers a From header with a quoted display name and starts just after the quote; otherwise
     * it starts after "From: ". Text up to the next > is parsed, so From: "Bob" <sip:bob@h> yields
     * Bob" <sip:bob@h and From: <sip:bob@h> yields <sip:bob@h. Returns null when there is no From
     * header or no > after it.
     */
    public static SipUri parseSipInfoUri(String sipInfoBody) {
        int searchIndex = sipInfoBody.indexOf("From: \"");
        int fromHeaderIndex = searchIndex + "From: \"".length();
        if (searchIndex < 0) {
            // no display name: From: <sip:user@host>
            searchIndex = sipInfoBody.indexOf("From: ");
            if (searchIndex < 0) {
                return null;
            }
            fromHeaderIndex = searchIndex + "From: ".length();
        }
        int endIndex = sipInfoBody.indexOf(">", fromHeaderIndex);
        if (endIndex < 0) {
            return null;
        }
        String infoFrom = sipInfoBody.substring(fromHeaderIndex, endIndex);
        return SipUri.parse(infoFrom);
    }

    @Override
    public boolean sendRawMessage(String senderUri, String contentType, String messageId, SipUri toUri) {
        boolean success = false;
        try {
            // A target without a host gets the registered host, with :port appended unless the
            // port is 5060, so host h on port 5080 gives h:5080.
            if (toUri.hasEmptyHost()) {
                SipRegistration reg = getManager().getRegistration();
                toUri = SipUri.create(toUri, reg.port == 5060 ? reg.host : reg.host
                        + ":" + reg.port);
            }

            // The sender URI is sent with a trailing CRLF; any exception is logged and the method
            // returns false.
            success = SipManager.getSipService().sendInfo(senderUri + "\r\n", toUri.getUriStringWithScheme(),
                    contentType, messageId);
            
            LogFacade.debug("SipMessagesManager message sent: " + success);
        } catch (Exception ex) {
            LogFacade.error(ex);
        }

        return success;
    }

    @Override
    public boolean sendMessage(InstantMessage msg, String confirmationId) {
        boolean success = false;
        try {
            // For outgoing messages the From field holds the recipient, so it becomes the target,
            // with its host filled the same way as in sendRawMessage.
            SipUri toUri = msg.getFrom();
            if (toUri.hasEmptyHost()) {
                SipRegistration reg = getManager().getRegistration();
                toUri = SipUri.create(toUri, reg.port == 5060 ? reg.host : reg.host
                        + ":" + reg.port);
            }

            success = SipManager.getSipService().sendMessage(msg.getText(), toUri.getUriStringWithScheme(),
                    msg.getBody(),
                    msg.getContentType(), confirmationId);
            
            LogFacade.debug("SipMessagesManager message sent: " + success);
            // Returns true only when the service accepted the message and the parent's sendMessage
            // also reports success; every other path, exceptions included, returns false.
            if (success) {
                if (super.sendMessage(msg, confirmationId)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LogFacade.error(ex);
        }

        return false;
    }

    @Override
    public void onNoteChanged(SipUri uri, String info) {
    }

    @Override
    protected void setManager(ISipManager manager) {
        super.setManager(manager);
    }

    @Override
    protected void clearManager() {
        super.clearManager();

    }
}
