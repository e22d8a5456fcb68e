/*
 * A full-screen viewer that shows a local image file, sized to fit the screen minus a 40 dp
 * margin. onCreate decodes the file once, only to learn its width and height. applyOrientation
 * then sizes the ImageView by the image's aspect ratio, fitting the width in portrait and the
 * height in landscape, and asks the shared ImageLoader to draw it. The image path arrives as a URI
 * string stored by putImageUriExtra, and any touch closes the screen with a fade.
 */
package unique.packagename.features.attachment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvatra.util.LogFacade;

import unique.packagename.BaseActivity;
import unique.packagename.R;
import unique.packagename.messages.attachment.AttachmentItem;
import unique.packagename.ui.DisplayUtils;

public class ImageViewer extends BaseActivity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageView imageView;
	private RelativeLayout imageLayout;

	private int imageWidth;
	private int imageHeight;

	private Bitmap bitmap;

	private Uri imageUri;

	private int viewWidth;
	private int viewHeight;

	public static void putImageUriExtra(Intent intent, String uri) {
		intent.putExtra("extra_uri", uri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		imageView = (ImageView) findViewById(R.id.image);
		imageLayout = (RelativeLayout) findViewById(R.id.layout);
		// The URI's path is later decoded as a local file, so it must name a readable image file.
		imageUri = Uri.parse(getIntent().getStringExtra("extra_uri"));

		updateMaxSize();

		// A file that cannot be read or decoded closes the viewer with a toast.
		if (loadImageSize()) {
			applyOrientation(getResources().getConfiguration().orientation);
		} else {
			Toast.makeText(this, R.string.image_not_ready, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private boolean loadImageSize() {
		// The decoded bitmap is recycled right away; only its dimensions are kept.
		bitmap = BitmapFactory.decodeFile(imageUri.getPath());

		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			bitmap.recycle();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The available area is the display size less 40 dp in each dimension. If the layout is
	 * missing, both values stay 0 and no fit is applied.
	 */
	private void updateMaxSize() {
		if (imageLayout != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Display d = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				d.getSize(size);

				viewWidth = size.x - DisplayUtils.dpToPx(this, 40);
				viewHeight = size.y - DisplayUtils.dpToPx(this, 40);
			} else {
				viewWidth = getWindowManager().getDefaultDisplay().getWidth()
						- DisplayUtils.dpToPx(this, 40);
				viewHeight = getWindowManager().getDefaultDisplay().getHeight()
						- DisplayUtils.dpToPx(this, 40);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The bounds are recomputed before fitting, since the display size changes with
		// orientation.
		updateMaxSize();
		applyOrientation(newConfig.orientation);

		super.onConfigurationChanged(newConfig);
	}

	private void applyOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fitToHeight();
			LogFacade.debug("Orientation: Landscape");
		} else {
			fitToWidth();
			LogFacade.debug("Orientation: Portrait");
		}

		imageView.invalidate();
	}

	private void fitToWidth() {

		if ((imageView != null) && (viewWidth > 0)) {
			// Height follows width by the aspect ratio: an 800 by 600 image fitted to a width of
			// 640 px gets a height of 640 * 0.75 = 480.
			float ratio = (float) imageHeight / (float) imageWidth;

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = viewWidth;
			params.height = (int) (params.width * ratio);
			imageView.setLayoutParams(params);

			loadImage(imageUri);
		}
	}

	private void fitToHeight() {

		if ((imageView != null) && (viewHeight > 0)) {
			double ratio = (double) imageHeight / (double) imageWidth;

			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			// Width is the height divided by the ratio: for an 800 by 600 image and a height of
			// 640 px, 640 / 0.75 gives 853.
			params.width = (int) (viewHeight / ratio);
			params.height = viewHeight;
			imageView.setLayoutParams(params);

			loadImage(imageUri);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Checking isFinishing keeps the later events of one gesture from calling finish again.
		if (!isFinishing()) {
			finish();
		}

		return super.onTouchEvent(event);
	}

	protected void loadImage(Uri imageUri) {
		LogFacade.debug("xxx start inJustDecodeBounds");
		imageLoader.displayImage(imageUri.toString(), imageView, AttachmentItem.defaultOptions);
	}
}
