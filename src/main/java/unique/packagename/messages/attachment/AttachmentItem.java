/*
 * Base for attachment rows in the message list. The constructor parses the message body into
 * attachment info and derives an id, a local file name and a type. bind then runs bindBase, which
 * lets the subclass fill content through bindContent, sizes the image by the holder's type and
 * shows or hides the progress bar. Subclasses call loadFile or loadImage to show a picture through
 * the shared image loader, and bindReady or bindNeedsDownload to wire taps to open or download.
 * Loader callbacks go through ImageLoadListener, which drops them once the view's tag holds
 * another position.
 */
package unique.packagename.messages.attachment;

import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.messages.Message;
import com.jalvatra.util.LogFacade;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;
import unique.packagename.ui.DisplayUtils;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StringUtils;

public abstract class AttachmentItem extends Message implements MessageRow
{  
	protected final AttachmentHelper.AttachmentInfo attachment;
	protected final String fileName;
	protected final int attachmentType;
	protected final Long attachmentId;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	public static final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).cacheInMemory(true).build();
	/**
	 * Shows the attachments background while loading, downsamples by powers of two and applies
	 * EXIF orientation before display.
	 */
	protected static final DisplayImageOptions previewOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.background_attachments)
			  .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			  .cacheOnDisc(true).cacheInMemory(true).considerExifParams(true).build();

	// Passes loader callbacks on only while the view's tag still holds this row's position.
	protected abstract static class ImageLoadListener extends SimpleImageLoadingListener
	{
		private int position;
		public ImageLoadListener(int pos)
		{					
			position = pos;	
		}
		
		public abstract void onLoadStarted(String id, View view);
		public abstract void onLoadFailed(String id, View view);
		public abstract void onLoadComplete(String id, View view, Bitmap bitmap);
		/**
		 * A cancelled load reaches subclasses as onLoadFailed, so it is handled like a failure,
		 * such as hiding the spinner.
		 */
		@Override
		public void onLoadingCancelled(String imageUri, View view)
		{
			// The tag is cast to Integer on each callback, so whatever binds the view must store
			// the row position there as an Integer.
			Integer prod = (Integer)view.getTag();
			if(prod.intValue() == position)
			{			
 				onLoadFailed(imageUri, view);
			}
		}
		
		@Override
		public void onLoadingStarted(String id, View view) 
		{
			Integer prod = (Integer)view.getTag();
			if(prod.intValue() == position)
			{
 				LogFacade.debug("zxz onStart");
				onLoadStarted(id, view);
			}
			else
			{
 				LogFacade.debug("zxz onStartBlocked");
			}
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		{
			Integer prod = (Integer)view.getTag();
			if(prod.intValue() == position)
			{
 				LogFacade.debug("zzz not blocked for pos: " + position);
				onLoadComplete(imageUri, view, loadedImage);
				
			}
			else
			{
 				LogFacade.debug("zzz blocked");
			}		
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		{
			Integer prod = (Integer)view.getTag();
			if(prod.intValue() == position)
			{			
 				onLoadFailed(imageUri, view);
			}
		}
	};
	
	protected AdapterContext adapter;
	protected AttachmentItem(Message message, AdapterContext context)
	{		
		super(message);
		adapter = context;
		attachment = AttachmentHelper.AttachmentInfo.parse(getBody());
		attachmentId = AttachmentHelper.getAttachmentId(attachment);
		// Joins the id with the base name of the original name: id 42 and "C:\pics\cat.jpg" give
		// "42cat.jpg". A null name gives "42null", since StringBuilder appends null as that text.
		fileName = new StringBuilder().append(attachmentId).append(baseName(AttachmentHelper.getFileName(attachment))).toString();
		attachmentType = AttachmentHelper.getAttachmentType(attachment);
	}
	
	/**
	 * Keeps only the last path segment, turning backslashes into slashes first; null passes
	 * through.
	 */
	private static String baseName(String name)
	{
		if (name == null)
		{
			return name;
		}
		return new File(name.replace('\\', '/')).getName();
	}

	@Override
	public void bind(MessageRowHolder holder)
	{
		bindBase(holder);
	}

	public abstract void bindContent(MessageRowHolder holder);
	public abstract void download();
	public abstract void open();

	public abstract int getAvatarOffset();
	/**
	 * Progress is read first but applied last, after layoutByType has sized the image for the type
	 * that bindContent left in the holder. The holder is seeded with the parsed type so subclasses
	 * can override it.
	 */
	protected void bindBase(MessageRowHolder holder) 
	{
		Integer progress = VippieApplication.getSipManager().getAttachmentHelper().getProgress(attachmentId);
		holder.attachmentType = attachmentType;
		bindContent(holder);
		
	
		layoutByType(holder, (String)null);
		updateProgress(holder, progress.intValue());		
	}
	
	/**
	 * Any value other than the completed and failed states counts as a running transfer: the bar
	 * shows it and the spinner is made visible.
	 */
	private void updateProgress(MessageRowHolder holder, int progress) 
	{
		if ((progress != AttachmentHelper.STATE_COMPLETED.intValue()) && (progress != AttachmentHelper.STATE_FAILED.intValue()))
		{
			holder.progressBar.setProgress(progress);
			setProgressVisible(true, holder);
		} 
		else
		{
			setProgressVisible(false, holder);
		}
	}
	
	private void setProgressVisible(boolean visible, MessageRowHolder holder) 
	{
		if (visible)
		{	
			holder.attachmentSpinner.setVisibility(0);
			holder.progressBar.setVisibility(0);
		}
		else
		{
			// Hiding leaves the spinner as it is; image loader callbacks hide it when a load ends.
			holder.progressBar.setVisibility(8);
		}
	}

	
	protected void layoutByType(MessageRowHolder holder, String fName)
	{	
		Display display = ((WindowManager) adapter.context.getSystemService("window")).getDefaultDisplay();		
		ViewGroup.LayoutParams params = holder.attachmentImage.getLayoutParams();
		int maxWidth = maxWidth(display.getWidth());

		switch (holder.attachmentType)
		{
			// Types not listed, such as the -1 set by audio rows, get a strip maxWidth wide and
			// one avatar size high.
			default:
				LogFacade.debug("MessagesListAdapter handle att as default");
				params.width = maxWidth;
				params.height = adapter.context.getResources().getDimensionPixelSize(R.dimen.messages_avatar_size);
				return;
			case 0:
				LogFacade.debug("MessagesListAdapter handle att as unknown");
				if (!StringUtils.isEmpty(fName))
				{
					holder.attachmentType = FileUtils.getImageSampleSize(fName);
				}
				else
				{
					holder.attachmentType = 3;
				}
				
				// The recursive call passes null, so a type still 0 becomes 3 on the next pass;
				// recursion ends within three calls.
				layoutByType(holder, (String)null);
				return;
			
			case 3:
				LogFacade.debug("MessagesListAdapter handle att as square");
				setSquareSize(display, params);
				return;
				
			// Vertical: the square size is halved in width and given a 16:9 height. A 600 px
			// square becomes 300 by 533, with integer division.
			case 1:
				LogFacade.debug("MessagesListAdapter handle att as vertical");
				setSquareSize(display, params);
				setTallSize(maxWidth, params);
				return;
				
			case 2:
				LogFacade.debug("MessagesListAdapter handle att as horizontal");
				setWideSize(maxWidth, params);
				return;
						
		}
	}

	
	private void setWideSize(int width, ViewGroup.LayoutParams params)
	{		
		params.width= width;
		params.height = (params.width * 9 / 16);
	}
	
	/**
	 * Subtracts the avatar size and a 10 dp margin, then adds the subclass offset: 720 - 96 - 20 +
	 * 0 = 604 px for an image row at 2x density.
	 */
	private int maxWidth(int width)
	{
		return width - adapter.context.getResources().getDimensionPixelSize(R.dimen.messages_avatar_size) - DisplayUtils.dpToPx(adapter.context, 10) + getAvatarOffset();
	}
	
	private void setTallSize(int width, ViewGroup.LayoutParams params)
	{	
		params.width /= 2;
		params.height = (params.width * 16 / 9);
	}
	
	private void setSquareSize(Display display, ViewGroup.LayoutParams params)
	{
		params.width = maxWidth(Math.min(display.getWidth(), display.getHeight()));
		params.height = params.width;
	}


	protected void loadFile(MessageRowHolder holder, File attachmentFile)
	{
		loadImage(holder, new StringBuilder().append("file://").append(attachmentFile.getAbsolutePath()).toString(), false);
	}
	
		 
	protected void loadImage(MessageRowHolder holder, String path, boolean justDecodeBounds) 
	{
 		LogFacade.debug("xxx start inJustDecodeBounds");
		layoutByType(holder, path.replace("file://", ""));
		imageLoader.displayImage(path,  holder.attachmentImage, previewOptions, new ImageLoadListener(holder.position)
		{

 
			@Override
			public void onLoadFailed(String id, View view)
			{
				holder.attachmentSpinner.setVisibility(8);
				
			}
			
			@Override
			public void onLoadStarted(String id, View view)
			{
				LogFacade.debug("MessagesListAdapter onLoadingStarted");
 				holder.attachmentSpinner.setVisibility(0);
				view.setBackgroundDrawable(null);
				((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			}

			@Override
			public void onLoadComplete(String id, View view, Bitmap bitmap)
			{
				holder.attachmentSpinner.setVisibility(8);				
			}
		});
	}

	/**
	 * Hides both buttons, then makes a tap on the row open the attachment. The view button
	 * forwards through performClick, so both share one handler. Subclasses may show a button again
	 * afterwards.
	 */
	protected void bindReady(MessageRowHolder holder)
	{
		
		setControlState(holder, 1);
		holder.messageLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				open();
			}

		});
		holder.viewButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				holder.messageLayout.performClick();
			}
		});
	}
	
	/**
	 * State 1 hides both buttons; state 2 also sets the container to WRAP_CONTENT (-2) in both
	 * directions; other values change nothing.
	 */
	private void setControlState(MessageRowHolder holder, int state)
	{
		switch (state)
		{
			case 1:
				holder.downloadButton.setVisibility(8);
				holder.viewButton.setVisibility(8);
				return;
				
			case 2:
				holder.downloadButton.setVisibility(8);
				holder.viewButton.setVisibility(8);
				ViewGroup.LayoutParams params = holder.attachmentContainer.getLayoutParams();
				params.width = -2;
				params.height = -2;
				return;
		}
	}
	
	/**
	 * Shows the download icon centred instead of a preview, and makes a tap on the row or on the
	 * download button call download().
	 */
	protected void bindNeedsDownload(MessageRowHolder holder)
	{
		
		setControlState(holder, 2);
		holder.attachmentSpinner.setVisibility(8);
		holder.attachmentImage.setImageResource(R.drawable.button_attachments_download);
		holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER);
		holder.messageLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				download();
			}
		});
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				holder.messageLayout.performClick();
			}
		});
	}
}
