/*
 * Talks to a "siplink" peer by exchanging plain-text "SIPLINK_COMMAND" lines over the SIP message
 * manager. Request methods format a command line and hand it to sendCommand, which wraps it in an
 * InstantMessage addressed to user "siplink". Incoming text goes through parseCommand, which turns
 * it into a numeric type and an argument, and handleCommand then routes it to listeners, to the
 * contacts synchronization manager, or, for SMS lists, to a SAX handler that builds SmsMessage
 * objects. handleOfflineSms delivers each parsed SMS as an ordinary message unless it is itself a
 * siplink command, which loops back into handleCommand. setSipManager must run before sending or
 * routing contacts and SMS, since those paths dereference sipManager.
 */
package com.jalvatra.sip;

import com.jalvatra.util.LogFacade;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import unique.packagename.util.ThreadLocalDateFormat;

public abstract class AbstractSiplinkManager implements SiplinkManager {

	
    /**
     * Holds the message id in id and the sender in from.
     */
    public static class SmsMessage {

        public final String body;

        public final String id;
        public final SipUri from;
        public final SipUri to;
        public final Date date;
        SmsMessage(SipUri from, String id, SipUri to, Date date, String body) {
            this.from = from;
            this.id = id;
            this.to   = to;
            this.date = date;
            this.body = body;
        }
        @Override
        public String toString() {
            return "form: " + from + " to: " + to + " date: " + date + "\n" + body;
        }
    }

    /**
     * SAX handler whose state field records which element is open, so characters() knows where to
     * store text: 1 list, 2 message, 3 from_number, 4 id_sms, 5 to_number, 6 delivery_time, 7
     * sms_text, 8 display_name, 0 ignored.
     */
    public static class SmsXmlHandler extends DefaultHandler {

        private int state;
        /**
         * Stays null unless an sms_messages element is seen, so getMessages returns null for a
         * document without one.
         */
        private List<SmsMessage> messages = null;
        private String fromNumber;
        private String toNumber;
        /**
         * Twelve-hour clock with an AM/PM marker; the time zone is set to UTC before each parse.
         */
        ThreadLocalDateFormat dateFormatter = new ThreadLocalDateFormat("MM/dd/yyyy hh:mm:ss aa");
        private Date deliveryDate;
        private String messageId;
        private String displayName;
        private String messageText;

        @Override
        public void startDocument() {
            state = 0;
        }
        @Override
        public void endDocument() {
            state = 0;
        }
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if (localName.equals("sms_messages")) {
                state = 1;
                // A second sms_messages element replaces the list and drops the messages already
                // collected.
                messages = new LinkedList<SmsMessage>();
            } else if (localName.equals("sms_message")) {
                // Per-message fields are reset so a missing child element leaves null rather than
                // the previous message's value.
                state = 2;
                messageId = null;
                fromNumber = null;
                toNumber = null;
                deliveryDate = null;
                messageText = "";
                displayName = null;
            } else if (localName.equals("from_number")) {
                state = 3;
            } else if (localName.equals("to_number")) {
                state = 5;
            } else if (localName.equals("id_sms")) {
                state = 4;
            } else if (localName.equals("delivery_time")) {
                state = 6;
            } else if (localName.equals("sms_text")) {
                state = 7;
            } else if(localName.equals("display_name")){
                state = 8;
            }
            else {
                // Any other element sets state 0 so its text is ignored.
                state = 0;
            }
        }
        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
            // State resets at every end tag, so whitespace between elements is not stored into the
            // field just closed.
            state = 0;
            SipUri.parseSipUri(fromNumber);
            if (localName.equals("sms_message")) {
                // The sender is built from the raw from_number text with an empty host and params,
                // while to_number goes through the full URI parser, which returns null when no
                // to_number was seen.
                SmsMessage message =
                    new SmsMessage(
                        new SipUri(fromNumber, "", displayName, ""),
                        messageId, SipUri.parseSipUri(toNumber), deliveryDate, messageText);
                messages.add(message);
                LogFacade.verbose("SIPLINK_COMMAND SMS parsed: " + message);
            }
        }
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one element's text in several calls; case 7 appends the chunks,
            // while the other cases keep the latest chunk.
            switch (state) {
                case 4: messageId    = new String(ch, start, length); break;
                case 3: fromNumber   = new String(ch, start, length); break;
                case 5: toNumber     = new String(ch, start, length); break;
                case 6: try {
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A parse failure is logged and leaves deliveryDate as it was, which is null
                    // after the sms_message reset.
                    deliveryDate = dateFormatter.parse(new String(ch, start, length)); break;
                    } catch (Exception e) {
                        LogFacade.error(e);
                    } break;
                case 8: displayName = new String(ch, start, length); break;
                case 7: {
                    if (messageText == null) {
                        messageText  = new String(ch, start, length);
                    } else {
                        messageText += new String(ch, start, length);
                    }
                }
            }
        }
        public List<SmsMessage> getMessages() {
            return messages;
        }
    }




	/**
	 * addListener skips a listener already present, so each is notified once per event.
	 */
	private List<SiplinkListener> listeners;

	/**
	 * Passed in the id position of the outgoing InstantMessage, the position where
	 * handleOfflineSms passes a message id; null until setPendingCommand is called.
	 */
	private String pendingCommand = null;


	private ISipManager sipManager;


	@Override
	public void addListener(SiplinkListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(SiplinkListener listener) {
		listeners.remove(listener);
	}

	protected AbstractSiplinkManager() {

		listeners = new LinkedList<SiplinkListener>();
	}

	protected void setSipManager(ISipManager sipManager) {
		this.sipManager = sipManager;
	}
	protected void clearSipManager() {
		sipManager = null;
	}
	protected void setPendingCommand(String command) {
		pendingCommand = command;
	}
	@Override
	public void checkRate(String destination) throws SiplinkManager.SiplinkException {
		// Example: destination "4812" gives "SIPLINK_COMMAND : Check rate : 4812;4812" plus CRLF,
		// with the destination written twice.
		String cmd = String.format("SIPLINK_COMMAND : Check rate : %s;%s\r\n", destination, destination);
		sendCommand(cmd);
	}

    public void getSms() throws SiplinkManager.SiplinkException {
        String cmd = "SIPLINK_COMMAND : Get SMS messages\r\n";
        sendCommand(cmd);
    }

    @Override
    public void getVoiceMail() throws SiplinkException {
        String cmd = "SIPLINK_COMMAND : Get VoiceMail messages\r\n";
        sendCommand(cmd);
    }

	@Override
	public void getAccountState()throws SiplinkManager.SiplinkException {
        LogFacade.debug("AbstractSiplinkManager force message to obtain account state");
		String cmd = String.format("SIPLINK_COMMAND : Get account\r\n");
		sendCommand(cmd);
		
	}

    @Override
    public void setVoicemailType(int messageId, int messageType)throws SiplinkManager.SiplinkException {
        LogFacade.debug("AbstractSiplinkManager set voicemail message type, eg unheared");
        // Example: messageId 12 and type 1 give "SIPLINK_COMMAND : Set VoiceMail message type :
        // <id>12</id><message_type>1</message_type>" plus CRLF.
        String cmd = String.format("SIPLINK_COMMAND : Set VoiceMail message type : <id>%d</id><message_type>%d</message_type>\r\n", messageId, messageType);
        sendCommand(cmd);
    }

    @Override
    public void deleteVoicemail(int messageId) throws SiplinkException {
        LogFacade.debug("AbstractSiplinkManager delete voicemail message ");
        String cmd = String.format("SIPLINK_COMMAND : Delete VoiceMail message : <id>%d</id>\r\n", messageId);
        sendCommand(cmd);
    }

    protected void sendCommand(String command) throws SiplinkManager.SiplinkException {
		// The command goes as the body of a text/plain message to user "siplink" with no host; any
		// failure, including a message manager that is not an AbstractSipMessageManager or an
		// unset sipManager, comes back as SiplinkException.
		try {
			((AbstractSipMessageManager)sipManager.getMessageManager())
			.sendMessage(
					new MessageManager.InstantMessage("text/plain", new SipUri("siplink", ""), pendingCommand, command), "");

		} catch (Exception e) {
			throw new SiplinkException(e);
		}
	}


	/**
	 * Type codes come from parseCommand; 0, which it returns for unrecognised commands, matches no
	 * case and the command is dropped.
	 */
	protected void handleCommand(SiplinkCommand command) {
		switch (command.getType()) {
		case 1: // account state
			notifyContactsEvent(command.getArgument());
			break;
		case 2: // last call cost
			notifyCommandError(command.getArgument());
			break;
		case 3: // rate
			notifyCommandResult(command.getArgument());
			break;
		case 4: // voicemail messages
            LogFacade.warning("SIPLINK_COMMAND + voicemail messages NOT IMPLEMENTED!");
			break;
		case 5: // sms messages
			
			// null here means the XML failed to parse or had no sms_messages root, and nothing is
			// delivered.
			List<SmsMessage> smses = parseSmsXml(command.getArgument()); 
			if (smses != null) {
				handleOfflineSms(smses);

			}
			break;
		case 6: // contacts add
            LogFacade.debug("Abstract sipling manager got json contacts to add: " + command.getArgument());
            onContactsAdd(command.getArgument());
			
			break;
		case 7: // contacts del
            LogFacade.debug("Abstract sipling manager got json contacts to del: " + command.getArgument());
            onContactsDel(command.getArgument());

            break;
		}
		
	}

    private void onContactsDel(String argument) {
        LogFacade.debug("AbstractSipLinkManager: onConstactsDel");
        sipManager.getSipContactsSynchronizationManager().deleteContact(argument);
    }

    private void onContactsAdd(String argument) {
        LogFacade.debug("AbstractSipLinkManager: onConstactsAdd");
        sipManager.getSipContactsSynchronizationManager().addContact(argument);
    }


    protected void notifyContactsEvent(String n) {
		for (SiplinkListener l : listeners) {
			l.onContactsEvent(this, n);
		}
	}

	protected void notifyCommandResult(String event) {
		// The result text is converted once and the same event object goes to every listener.
		SiplinkEventType et = SiplinkEventType.fromString(event);
		for (SiplinkListener l : listeners) {
			l.onCommandResult(this, et);
		}
	}
	protected void notifyCommandError(String error) {
		for (SiplinkListener l : listeners) {
			l.onCommandError(this, error);
		}
	}

    protected void handleOfflineSms(List<SmsMessage> messages) {
        AbstractSipMessageManager mm = (AbstractSipMessageManager) sipManager.getMessageManager();
        for (SmsMessage m: messages) {

        	// A message counts as a command only when the body carries the marker and the sender's
        	// user is exactly "siplink"; anything else, including one with a null sender, reaches
        	// the message manager with a null content type.
        	if(!m.body.contains("SIPLINK_COMMAND") || m.from == null || !"siplink".equals(m.from.getUser())) {
                mm.notifyMessage(
                        new MessageManager.InstantMessage(null, m.from, m.id, m.body, m.date));
        	} else {
                LogFacade.debug("AbstractSiplinkManager: SiplinkMessage covered in offline sms found");
        		// An embedded command may itself be an SMS list (type 5), which re-enters
        		// handleOfflineSms through handleCommand.
        		SiplinkCommand command = AbstractSiplinkManager.parseCommand(m.body);
        		handleCommand(command);
        	}
        }
    }

    private List<SmsMessage> parseSmsXml(String xml) {
        List<SmsMessage> messages = null;
        try {
            // namespace-aware as Android's parser is by default: the handler matches on localName
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader xr = factory.newSAXParser().getXMLReader();
            // received XML must not pull in external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SmsXmlHandler sxh = new SmsXmlHandler();
            xr.setContentHandler(sxh);
            // The text is encoded as UTF-8 for the parser; any failure is logged and yields null,
            // never a partly filled list.
            xr.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
            messages = sxh.getMessages();
        } catch (Exception e) {
            LogFacade.error(e);
            return null;
        }
        return messages;
    }

    // message format: "SIPLINK_COMMAND : <command> : <argument>"
    public static SiplinkManager.SiplinkCommand parseCommand(String message) {
        // Example: "SIPLINK_COMMAND : Rate : 0.05" splits into three parts, and the second trims
        // and lowercases to "rate", giving type 3 and argument "0.05".
        String[] parts = message.split(":");
        int type = 0;
        // type stays 0 for an unknown command name or a message without ':'; argument stays null
        // when there is no third part.
        String argument = null;
        if (parts.length>1) {
            String command = parts[1].trim().toLowerCase();
            LogFacade.debug("Abstract siplink manager commandtype: " + command);
            if (command.equals("account state")) {
        		type = 1;
        	} else if (command.equals("last call cost")) {
        		type = 2;
        	} else if (command.equals("rate") ) {
        		type = 3; 
            } else if (command.equals("voicemail messages") ) {
            	type = 4;
            } else if (command.equals("sms messages") ) {
            	type = 5;
            } else if (command.equals("contacts add")) {
                type = 6;
            } else if (command.equals("contacts del")) {
                type = 7;
            }
            LogFacade.debug("AbstractSiplinkManager: parsed as type: " +type +
                    " | add is 6 and del is 7 number of parts: "+parts.length);
            if (parts.length > 2) {
                String tmp = "";
                // these arguments may contain ':' themselves, so the remaining parts are joined again
                if (type == 5 || type == 6 || type == 7) {
                    for (int i = 2; i < parts.length; i++){
                        // Example: "SIPLINK_COMMAND : Contacts add : {"a":"b"}" leaves the parts
                        // {"a" and "b"}, which rejoin as {"a":"b"}; trimming each part also strips
                        // spaces next to the inner colons.
                        tmp += parts[i].trim();
                        if (i < parts.length - 1){
                            tmp += ":";
                        }
                    }
                    argument = tmp;
                } else {
                    // Only the third part is kept, so for "SIPLINK_COMMAND : Rate : 1:2" the
                    // argument is "1".
                    argument = parts[2].trim();
                }
            }
        }
        return new SiplinkManager.SiplinkCommand(type, argument);
    }
}
