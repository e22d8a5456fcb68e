/*
 * An audio-call content pane whose layout comes from ContentFrameLayout and whose caller image
 * view is found after inflation. An inner task receives loaded contact bitmaps and posts itself
 * through postToHandler, so the image is set in run; detaching from the window cancels the task
 * and drops the call and view references.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipCall;

import unique.packagename.R;
import unique.packagename.util.BitmapCallbacks.OnBitmapLoadedListener;

public class AudioContent extends ContentFrameLayout {

	private SipCall call;  
	private ImageView imageView;
	
	private boolean callChanged;
	/**
	 * After cancel, onBitmapLoaded does nothing and any held bitmap is cleared; a null bitmap is
	 * ignored, so the current image stays.
	 */
	private class ContactImageTask implements Runnable, OnBitmapLoadedListener<Contact> {

		private Bitmap bitmap;
		
		private boolean cancelled;
		
		@Override
		public void onBitmapLoaded(Contact contact, Bitmap bitmap) {
			if(cancelled)return;
			if(bitmap!=null) {
				this.bitmap = bitmap;
				postToHandler(this);
			}
		}

		public void cancel() {
			this.cancelled = true;
			this.bitmap = null;
		}
		
		@Override
		public void run() {
			imageView.setImageBitmap(bitmap);
		}
	}
	private ContactImageTask imageLoader = new ContactImageTask();
	
	public AudioContent(Context context) {
		super(context);
		inflateContent(context);
	}

	public AudioContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateContent(context);
		
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		call = null;
		imageView = null;
		
		imageLoader.cancel();
		imageLoader = null;
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		this.imageView = (ImageView) findViewById(R.id.calling_image);
	}
	
	@Override
	protected int getContentLayout() {
		return R.layout.calling_audio_view;
	}
	
	private void inflateContent(Context context) {
				
	}

	/**
	 * callChanged is raised only when a different SipCall instance arrives; setting the same one
	 * again leaves the flag unchanged.
	 */
	@Override
	public void setCall(SipCall call) {
		if(this.call != call){
			callChanged = true;
		}
		this.call = call;
	}
}
