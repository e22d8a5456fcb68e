/*
 * Image row: bindImage first calls prepareDownload, which acts once the transfer state is
 * completed or failed. It shows the local file, or starts a download for incoming messages.
 * bindImage then wires the row to open the viewer if the file exists. A finished download
 * registers the file with the media scanner and refreshes the adapter so the row rebinds with the
 * picture. open starts ImageViewer with the file URI.
 */
package unique.packagename.messages.attachment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jalvatra.messages.Message;
import com.jalvatra.util.LogFacade;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.features.attachment.ImageViewer;
import unique.packagename.messages.widget.MessagesListAdapter;
import unique.packagename.util.StringUtils;

public class ImageItem extends AttachmentItem
{

	protected ImageItem(Message message, AdapterContext adapter)
	{
		super(message, adapter);
	}

	@Override
	public void applyLayout(MessageRowHolder holder)
	{
		holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.text.setVisibility(8);
		holder.attachmentContainer.setVisibility(0);
		holder.attachmentImage.setImageResource(R.drawable.background_attachments);
		holder.downloadButton.setVisibility(8);
		holder.viewButton.setVisibility(8);
		holder.messageLayout.getLayoutParams().width = -2;
	}

	@Override
	public void download()
	{
		// Task arguments: the id, two "0" values the task does not read, the local file name, and
		// the original name sent to the helper.
		new ImageDownloadTask().execute(new String[] {String.valueOf(attachmentId), Integer.valueOf(0).toString(), Integer.valueOf(0).toString(), fileName, AttachmentHelper.getFileName(attachment) });
	}

	private class ImageDownloadTask extends AsyncTask<String, Void, String>
	{
		protected String download(String... ids)
		{
			LogFacade.debug(new StringBuilder().append("ImageAtt run download id: ").append(ids[0]).toString());
			String res = VippieApplication.getSipManager().getAttachmentHelper().downloadAttachment(VippieApplication.getSettings().getLogin(), Long.parseLong(ids[0]), ids[4]);
			// An empty result from the helper is passed through as the task result; otherwise the
			// local file name is returned for the existence check.
			if(StringUtils.isEmpty(res))
			{
				return res;
			}
			else
			{
				return ids[3];
			}
		}

		protected void onFinished(String result)
		{
			super.onPostExecute(null);
			// An empty result logs an error; a result whose file is missing does nothing.
			if(!StringUtils.isEmpty(result))
			{
				File file = new File("/sdcard/Vippie/attachments/", result);
				if (file.exists())
				{
					MessagesListAdapter.scanMediaFile(adapter.context, file, "image/jpg");
					adapter.adapter.notifyDataSetChanged();
				}
			}
			else
			{
				LogFacade.error("ImageAtt download droped");
			}


		}

		@Override
		protected void onPostExecute(String result)
		{
			onFinished(result);
		}

		@Override
		protected String doInBackground(String... params)
		{
			return download(params);
		}
	}

	@Override
	public void bindContent(MessageRowHolder holder)
	{
		bindImage(holder);
	}

	@Override
	public void open()
	{
		openImage();
	}

	@Override
	public int getAvatarOffset()
	{
		return 0;
	}


	private void openImage()
	{
		// Without a file name there is nothing to show, so no activity starts.
		if(StringUtils.isEmpty(fileName))
		{
			return;
		}

		Uri uri = Uri.parse(new StringBuilder().append("file://").append("/sdcard/Vippie/attachments/").append(fileName).toString());
		LogFacade.debug(new StringBuilder().append("MessagesList: open image").append(uri).toString());
		openViewer(uri);
	}

	private void openViewer(Uri uri)
	{
		Intent intent = new Intent(adapter.context, ImageViewer.class);
		ImageViewer.putImageUriExtra(intent, uri.toString());
		adapter.context.startActivity(intent);
	}

	private void bindImage(MessageRowHolder holder)
	{
		prepareDownload(holder);
		File file = new File("/sdcard/Vippie/attachments/", fileName);
		// Only a present file makes the row tappable through bindReady.
		if (file.exists())
			bindReady(holder);
	}

	private void prepareDownload(MessageRowHolder holder)
	{
		String filePath;
		if (isOutgoing())
		{
			filePath = new StringBuilder().append("/sdcard/Vippie/attachments/").append(fileName).toString();
		}
		else
		{
			filePath = new StringBuilder().append("/sdcard/Vippie/attachments/").append(fileName).toString();
		}
		File file = new File(filePath);

		AttachmentHelper.AttachmentInfo attachment = AttachmentHelper.AttachmentInfo.parse(getBody());
		// Progress is looked up from a fresh parse of the body, using the same id as the
		// attachmentId field.
		Integer prod = VippieApplication.getSipManager().getAttachmentHelper().getProgress(AttachmentHelper.getAttachmentId(attachment));

		// Any other progress value skips both steps, so no download is started from here while a
		// transfer runs.
		if ((prod == AttachmentHelper.STATE_COMPLETED) || (prod == AttachmentHelper.STATE_FAILED))
		{
			if (file.exists())
			{
				loadFile(holder, file);
			}
			else if(!isOutgoing())
			{
				String att_id = String.valueOf(AttachmentHelper.getAttachmentId(attachment));
				String key = AttachmentHelper.getFileName(attachment);
				new ImageDownloadTask().execute(new String[] {att_id, Integer.valueOf(0).toString(), Integer.valueOf(0).toString(), fileName, key });
			}
		}
	}
}
