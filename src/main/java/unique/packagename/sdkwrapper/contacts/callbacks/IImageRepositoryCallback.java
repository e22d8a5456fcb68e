/*
 * Names the bitmap-loaded listener type for image repository callbacks, adding nothing.
 */
package unique.packagename.sdkwrapper.contacts.callbacks;

import unique.packagename.util.BitmapCallbacks;

public interface IImageRepositoryCallback<T> extends BitmapCallbacks.OnBitmapLoadedListener<T> {
}
