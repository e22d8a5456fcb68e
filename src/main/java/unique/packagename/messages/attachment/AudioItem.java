package unique.packagename.messages.attachment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.messages.Message;
import com.jalvatra.util.LogFacade;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;

public class AudioItem extends AttachmentItem
{
	protected AudioItem(Message message, AdapterContext context)
	{
		super(message, context);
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
		// Passes the id, the original file name and the local file name as strings; the task
		// parses the id back to a long.
		new AudioDownloadTask().execute(new String[] {String.valueOf(attachmentId), AttachmentHelper.getFileName(attachment), fileName });
	}

	private class AudioDownloadTask extends AsyncTask<String, Void, String>
	{
		protected String download(String... ids)
		{
			VippieApplication.getSipManager().getAttachmentHelper().downloadAttachment(VippieApplication.getSettings().getLogin(), Long.parseLong(ids[0]), ids[1]);
			return ids[2];
		}

		/**
		 * Runs on the UI thread. The refresh happens only if the file now exists, so a failed
		 * download leaves the row unchanged.
		 */
		protected void onFinished(String fileName)
		{
			super.onPostExecute(null);
			File file = new File("/sdcard/Vippie/attachments/", fileName);
			if (file.exists())
				adapter.adapter.notifyDataSetChanged();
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
		bindAudio(holder);
	}

	@Override
	public void open() 
	{
		openAudio();
	}

	/**
	 * Negative avatar size, so maxWidth subtracts the avatar twice and audio rows are narrower
	 * than image rows.
	 */
	@Override
	public int getAvatarOffset() 
	{
		return -adapter.context.getResources().getDimensionPixelSize(R.dimen.messages_avatar_size);
	}
	
	
	private void bindAudio(MessageRowHolder holder) 
	{
		// -1 sends layoutByType to its default branch: a full-width strip one avatar size high.
		holder.attachmentType = -1;
		holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		File file = new File("/sdcard/Vippie/attachments/", fileName);
		
		// bindReady and bindNeedsDownload hide both buttons, so the matching button is shown again
		// afterwards with the play icon. An outgoing message without its file takes neither
		// branch.
		if (file.exists()) {
			bindReady(holder);
			loadPreview(holder, new StringBuilder().append("drawable://").append(R.drawable.bck_play).toString());
			holder.viewButton.setVisibility(View.VISIBLE);
			holder.viewButton.setImageResource(R.drawable.audio_play);
		} else if (!isOutgoing()) {
			bindNeedsDownload(holder);
			loadPreview(holder, new StringBuilder().append("drawable://").append(R.drawable.bck).toString());
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setImageResource(R.drawable.audio_play);
		}
	}

	private void openAudio() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(new StringBuilder().append("file://").append("/sdcard/Vippie/attachments/").append(fileName).toString());
		
		LogFacade.debug(new StringBuilder().append("MessagesList: open audio").append(uri).toString());
		intent.setDataAndType(uri, "audio/*");
		adapter.context.startActivity(intent);
	}

	private void loadPreview(MessageRowHolder holder, String path)
	{
		// The background and a transparent image are set before loading, so no earlier picture
		// stays in the view while the drawable loads.
		holder.attachmentImage.setBackgroundResource(R.drawable.bck);
		holder.attachmentImage.setImageResource(android.R.color.transparent);
		imageLoader.displayImage(path, holder.attachmentImage, defaultOptions, new ImageLoadListener(holder.position) {
			@Override
			public void onLoadStarted(String imageUri, View view)
			{
				holder.attachmentSpinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadFailed(String imageUri, View view)
			{
				holder.attachmentSpinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadComplete(String imageUri, View view, Bitmap bitmap)
			{
				holder.attachmentSpinner.setVisibility(View.GONE);
			}
		});
	}

	
}
