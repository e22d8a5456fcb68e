/*
 * Wraps a message and lazily builds its display HTML from the tilde-unescaped body.
 */
package unique.packagename.messages.attachment;

import com.jalvatra.messages.Message;

import unique.packagename.messages.MessageHtmlFormatter;
import unique.packagename.messages.TildeEscaper;

public class MessageText
{
	private Message message;
	private String text;

	public MessageText(Message message)
	{
		super();
		this.message = message;
	}

	public Message getMessage()
	{
		return message;
	}

	/**
	 * Computed on the first call and cached; a null result would be recomputed each time.
	 */
	public String getText()
	{
		if(text == null)
		{
			text = MessageHtmlFormatter.format(TildeEscaper.unescape(message.getBody()));
		}
		return text;
	}
}
