/*
 * Text row: applyLayout shows the text at full width and hides the attachment views. bind renders
 * the body as HTML with emoticons unless it contains a single tilde.
 */
package unique.packagename.messages.attachment;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;

import com.jalvatra.messages.Message;

import unique.packagename.R;
import unique.packagename.messages.EmoticonImageGetter;
import unique.packagename.messages.TildeMatcher;

public class TextItem extends Message implements MessageRow
{
	private EmoticonImageGetter imageGetter;

	protected TextItem(Message message, Context context)
	{
		super(message);
		imageGetter = new EmoticonImageGetter(context);
	}

	@Override
	public void applyLayout(MessageRowHolder holder)
	{
		holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.text.setVisibility(0);
		holder.attachmentContainer.setVisibility(8);
		holder.progressBar.setVisibility(8);
		holder.downloadButton.setVisibility(8);
		holder.viewButton.setVisibility(8);
		// -1 is MATCH_PARENT, unlike attachment rows, which wrap their content.
		holder.messageLayout.getLayoutParams().width = -1;
	}

	@Override
	public void bind(MessageRowHolder holder)
	{
		// A new MessageText is made on each bind, so its cached HTML is not kept between binds.
		MessageText messageHolder = new MessageText(this);
		bindText(holder, messageHolder);
	}

	private void bindText(MessageRowHolder holder, MessageText messageText)
	{
		// A body with a lone tilde is shown as an unsupported-operation notice instead of its
		// text.
		if (TildeMatcher.containsSingleTilde(this.getBody()))
		{
			holder.text.setText(R.string.messages_unsupported_operation);
		}
		else
		{
			holder.text.setText(Html.fromHtml(messageText.getText(), imageGetter, null));
			// LinkMovementMethod makes links in the HTML text clickable.
			holder.text.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
