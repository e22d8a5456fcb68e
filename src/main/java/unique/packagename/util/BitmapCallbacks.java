/*
 * Declares the listener that receives an asynchronously loaded bitmap together with its key.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

public interface BitmapCallbacks<T> {

	interface OnBitmapLoadedListener<T> {
		void onBitmapLoaded(T t, Bitmap bitmap);
	}
}
