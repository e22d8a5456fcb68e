/*
 * Maps a message's attachment type to its row class. Type -1 becomes a location row only for
 * bodies with the location prefix.
 */
package unique.packagename.messages.attachment;

import com.jalvatra.messages.Message;

public class ItemFactory
{
	public static MessageRow create(Message message, AdapterContext adapter)
	{
		MessageRow messageRow;
		switch (message.getAttachmentType())
		{
		case -1:
			if (message.getBody().startsWith("~[LOC J:'"))
			{
				messageRow = new LocationItem(message, adapter);
				return messageRow;				
			}
			break;	
		case 0:
			return new ImageItem(message, adapter);
		case 1:
			return new VideoMessageRow(message, adapter);
		case 2:
			return new AudioItem(message, adapter);
		default:
			break;
		}
		// Unknown types and other -1 bodies fall back to a text row.
		messageRow = new TextItem(message, adapter.context);
		return messageRow;
	}
}
