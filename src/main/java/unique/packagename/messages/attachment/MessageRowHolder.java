/*
 * Caches a list row's child views so binding does not search the view tree each time. fromView
 * performs every lookup once, and items write into the public fields.
 */
package unique.packagename.messages.attachment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.widget.SendingIndicator;

public class MessageRowHolder
{

	public ImageView downloadButton;
	public TextView date;
	public ImageView deliveredIcon;
	public FrameLayout attachmentContainer;
	public ImageView avatar;
	public LinearLayout messageLayout;
	public ImageView attachmentImage;
	public TextView text;
	public ProgressBar attachmentSpinner;
	public ProgressBar progressBar;
	public ImageView viewButton;
	public SendingIndicator sendingIndicator;
	/**
	 * 0 is the unknown type in layoutByType; bindBase overwrites it from the attachment on each
	 * attachment bind.
	 */
	public int attachmentType = 0;
	/**
	 * Passed to ImageLoadListener, which compares it with the image view's tag before acting on a
	 * load result.
	 */
	public int position;
	
	
	/**
	 * findViewById returns null for an id missing from the layout, leaving that field null. The
	 * view and download buttons are cast to ImageButton but stored as ImageView.
	 */
	public static MessageRowHolder fromView(View view)
	{
		MessageRowHolder holder = new MessageRowHolder();
		holder.avatar = (ImageView) view.findViewById(R.id.avatar_image);
		holder.text = (TextView) view.findViewById(R.id.messages_list_row_text);
		holder.date = (TextView) view.findViewById(R.id.messages_list_row_date);
		holder.attachmentImage = (ImageView) view.findViewById(R.id.messages_list_row_attachment_img);
		holder.attachmentSpinner = (ProgressBar) view.findViewById(R.id.messages_list_row_attachment_spinner);
		holder.attachmentContainer = (FrameLayout) view.findViewById(R.id.messages_list_row_attachment_container);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.message_attachment_progress_bar);
		holder.deliveredIcon = (ImageView) view.findViewById(R.id.messages_message_delivered);
		holder.viewButton = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_view);
		holder.messageLayout = (LinearLayout) view.findViewById(R.id.messages_message);
		holder.downloadButton = (ImageButton) view.findViewById(R.id.messages_list_row_attachment_download);
		holder.sendingIndicator = (SendingIndicator) view.findViewById(R.id.messages_list_row_sending);
		return holder;
	}
	
	
}
