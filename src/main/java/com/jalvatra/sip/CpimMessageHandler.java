/*
 * Reads and writes instant messages in the "message/cpim" format. handle splits the body on CRLF
 * and reads header lines until the first line that is empty or has no colon. From those headers it
 * takes Content-Type, From and DateTime. It joins the remaining lines with '\n' and passes a new
 * InstantMessage to ContentTypeHandler. buildCpimMessage writes the optional To, From and DateTime
 * headers, a text/plain content-type and a blank line before the content.
 */
package com.jalvatra.sip;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.jalvatra.util.LogFacade;

import unique.packagename.util.DateFormatter;
import unique.packagename.util.ThreadLocalDateFormat;

/**
 * Handles MessageManager.InstantMessage messages with type "message/cpim".
 *
 */
public class CpimMessageHandler implements ContentHandler {
	
	private static class CpimHeader {
		String name, value;
	}

	/**
	 * Format is per thread, 20 characters long: index 10 is the date/time space and index 19 is
	 * the trailing space, which the code swaps for 'T' and 'Z'.
	 */
	private ThreadLocalDateFormat dateFormat = new ThreadLocalDateFormat("yyyy-MM-dd HH:mm:ss ");
	
	@Override
	public void handle(ISipManager manager, MessageManager.InstantMessage message) {
		String contentType = null;
		SipUri from = null;
		String content = "";
		boolean parsingHeaders = true;
		Date date = null;
		
		// split drops trailing empty strings, so trailing blank lines never reach the content.
		String[] arr = message.getText().split("\r\n");
		for (int i = 0; i < arr.length; i++) {
			String line = arr[i];
			
			if (parsingHeaders) {
				CpimHeader h = parseHeader(line);
				if (h != null) {
					// Content-type is matched in any case, but From and DateTime must match
					// exactly.
					if (0 == h.name.compareToIgnoreCase("content-type")) {
						contentType = h.value;
					} else if (h.name.equals("From")) {
						from = SipUri.parseSipUri(h.value);
					}
					if (h.name.equals("DateTime")) {
						String value = h.value;
						try {
							// turn the 'T' and 'Z' markers into spaces before parsing
							char[] dateTime = new char[value.length()];
							value.getChars(0, value.length(), dateTime, 0);
							// A value shorter than 20 characters throws here, so the catch below
							// uses the current time.
							dateTime[10]=' ';
							dateTime[19]=' ';
							date = DateFormatter.parseDateInZone(new String(dateTime), TimeZone.getDefault());
						} catch (Exception e) {
							LogFacade.error(e);
							date = Calendar.getInstance().getTime();
						}
					}

				} else {
					// Content starts empty, so a message whose lines all parse as
					// headers passes an empty content.
					parsingHeaders = false;
					content = "";
				}
			} else {
				// Only the last line gets no newline, so lines "a" and "b" give "a\nb".
				if (i < arr.length - 1) {
					content += line + '\n';
				} else {
					content += line;
				}
			}
		}
		
		ContentTypeHandler.handle(manager, new MessageManager.InstantMessage(contentType, from, null, content, date));
	}
	
    /**
     * Parse a header.
     * @param line a string containing the header
     * @return CpimHeader object
     */
    private static CpimHeader parseHeader(String line) {
    	
        if (line.length() == 0) {
            return null;
        }
        // The name is everything before the first colon and the value is the trimmed rest, so
        // "DateTime:  x " gives "DateTime" and "x".
        int colonPos = line.indexOf(':');
        if (colonPos < 0) {
            return null;
        }
        
        CpimHeader result = new CpimHeader();
        result.name = line.substring(0, colonPos);
        result.value = line.substring(colonPos + 1, line.length()).trim();
        return result;
    }
	
	
	
	/**
	 * Builds a Cpim message
	 * for given content to and from params 
	 * @return Cpim message
	 */
	public MessageManager.InstantMessage buildCpimMessage(SipUri to, SipUri from, Date date, String content){
		String CPIM = "";
		if (to != null) {
			CPIM += "To: " + to.getUriStringWithScheme() + "\r\n";
		}
		if (from != null) {
			CPIM += "From: " + from.getUriStringWithScheme() + "\r\n";
		}
		if (date != null) {           
			char[] dateTime = dateFormat.format(date).toCharArray();
			dateTime[10]='T';
			dateTime[19]='Z';
			CPIM += "DateTime: " + new String(dateTime) + "\r\n";
		}
		CPIM += "content-type: text/plain\r\n";
		// The blank line ends the headers, which is what makes handle switch to reading content.
		CPIM += "\r\n";
		CPIM += content;
		return new MessageManager.InstantMessage("message/cpim", to, null, CPIM);
	}




}
