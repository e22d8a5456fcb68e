/*
 * A camera-preview surface that sizes itself once, on its first measure pass, to a small 4:3 box
 * taken from the parent's offered size, and keeps that size afterward.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView {

	private int width = 0;
	private int height = 0;
	
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureHolder();
	}
	
	  public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        configureHolder();
	    }

	  private void configureHolder() {
		  getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	  }


	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		  // Example: an offered 800x400 gives width 300 and height 225; an offered 800x200 clamps
		  // the height to 200 and the width to 266.
		  if(width == 0 || height == 0) {
			  int origWidth = MeasureSpec.getSize(widthMeasureSpec);
			  int origHeight = MeasureSpec.getSize(heightMeasureSpec);

			  width = origWidth * 3 / 8;
			  height = width * 3 / 4;

			  if(height > origHeight) {
				  height = origHeight;
				  // keep the 4:3 aspect ratio of the clamped height
				  width =  height * 4 / 3;
			  }
		  }

		  setMeasuredDimension(width, height);
	  }
}
