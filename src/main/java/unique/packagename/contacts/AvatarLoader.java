package unique.packagename.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.LogFacade;

import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.util.BitmapCallbacks;
import unique.packagename.util.LooperThreadHolder;

/**
 * Loads contact avatars on a background thread.
 * 
 */
public class AvatarLoader {
    /**
     * Keeps the latest retriever for each uri so a new request can cancel the older one. Entries
     * are only replaced, never removed here.
     */
    private final HashMap<String, AvatarRetriever> retrievers = new HashMap<String, AvatarRetriever>();

    /**
     * Handler for the background looper. It is null after cancel(), and then retrieve throws.
     */
    private Handler handler2;

    /**
     * Contact avatar retriever.
     * 
     */
    public static abstract class AvatarRetriever implements Runnable,
            BitmapCallbacks.OnBitmapLoadedListener<Contact> {
        protected String uri;
        private UriValidator validator;
        private Activity activity;
        /**
         * Guarded by the instance lock, because cancel runs on the caller's thread while setAvatar
         * runs on the delivery thread.
         */
        private boolean active = true;
        private Handler handler;

        public AvatarRetriever(String theUri, UriValidator theValidator, Activity theActivity,
                Handler theHandler) {
            uri = theUri;
            validator = theValidator;
            activity = theActivity;
            handler = theHandler;
        }

        public synchronized void cancel() {
            active = false;
        }

        public synchronized boolean isActive() {
            return active;
        }

        @Override
        public void run() {
            // Every exception is caught, so one failed load cannot end the shared loader thread.
            try {
                loadAvatar();
            } catch (Exception e) {
                LogFacade.warning("ContactAvatarRetriever error loading avatar: " + e);
            }
        }

        public void loadAvatar() {
            LogFacade.verbose(String.format("ContactAvatarRetriever retrieving avatar for: %s", uri));
            Contact myContact = null;
            myContact = ContactsRepository.getInstance().getContactByNumber(uri, true);

            // A missing contact or a negative id delivers nothing, so the view keeps whatever
            // image it had.
            if (myContact != null && myContact.getId() >= 0) {
                LogFacade.verbose(String.format("ContactAvatarRetriever retrieving avatar for: %s",
                        myContact));

                // A cached bitmap is delivered at once. This retriever is also passed as the
                // listener, whose onBitmapLoaded delivers a later result.
                Bitmap cachedBitmap = ContactsRepository.getInstance().loadContactPhoto(
                        myContact, this);
                if (cachedBitmap != null) {
                    LogFacade.verbose(String.format(
                            "ContactAvatarRetriever retrieving avatar for: %s - using cached image",
                            uri));
                    deliverAvatar(cachedBitmap);
                }
            }
        }

        private void deliverAvatar(final Bitmap bitmap) {
            // Runnable that will be executed on the main thread
            final Runnable uiRunnable = new Runnable() {

                @Override
                public void run() {
                    setAvatar(bitmap);
                }
            };

            // Runs directly when already on the handler's thread, otherwise posts to it. That
            // thread is the one the caller passed in, not necessarily the UI thread.
            if (isOnMainThread()) {
                setAvatar(bitmap);
            } else {
                // Post on the main thread.
                handler.post(uiRunnable);
            }
        }

        private boolean isOnMainThread() {
            return handler.getLooper().getThread().equals(Thread.currentThread());
        }

        private void setAvatar(Bitmap bitmap) {
            try {
                // Checks, in order: cancelled, activity finishing, uri no longer wanted. A null
                // activity or validator skips its check.
                if (!isActive()) {
                    LogFacade
                            .warning("ContactAvatarRetriever avatar setting skipped, invalid");
                } else {
                    if (activity == null || !activity.isFinishing()) {
                        if (validator == null || validator.isValid(uri)) {
                            LogFacade.debug("ContactAvatarRetriever setting avatar for: " + uri);
                            onAvatarLoaded(bitmap);
                        } else {
                            LogFacade.verbose(String
                                    .format("ContactAvatarRetriever setting avatar for: %s - uri no longer valid",
                                            uri));
                        }
                    } else {
                        LogFacade.verbose(String
                                .format("ContactAvatarRetriever setting avatar for: %s - activity no longer valid",
                                        uri));
                    }
                }
            } catch (Exception e) {
                LogFacade.warning(String
                        .format("ContactAvatarRetriever error setting avatar for uri:%s e:%s", uri, e));
            }

        }

        protected abstract void onAvatarLoaded(Bitmap bitmap);

        /**
         * Equality and hash use only the uri, matching the map key in AvatarLoader.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AvatarRetriever)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            AvatarRetriever c = (AvatarRetriever) obj;
            return c.uri.equals(uri);
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        public void onBitmapLoaded(Contact request, Bitmap bitmap) {
            LogFacade
                    .verbose(String
                            .format("ContactAvatarRetriever avatar retrieving finished for: %s - image available: %b",
                                    uri, bitmap != null));
            // The bitmap may be null. The image-view retriever then shows the default image.
            deliverAvatar(bitmap);
        }
    }

    /**
     * Avatar retriever for image view.
     * 
     */
    private class ImageViewRetriever extends AvatarRetriever {
        private ImageView imageView;

        public ImageViewRetriever(String theUri, UriValidator theValidator, Activity theActivity,
                Handler theHandler, ImageView theImageView) {
            super(theUri, theValidator, theActivity, theHandler);
            imageView = theImageView;
        }

        /**
         * Sets new avatar, or the default image when none was loaded.
         * 
         * @param bitmap
         *            Loaded avatar.
         */
        protected void onAvatarLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                // The background is switched too: transparent behind a real avatar, a circle
                // behind the placeholder.
                AvatarLoader.this.setAvatar(imageView, bitmap);
            } else {
                imageView.setImageResource(R.drawable.calling_unknown_image);
                imageView.setBackgroundDrawable(imageView.getResources().getDrawable(
                        R.drawable.avatar_bg_circle));
            }
        }
    }

    /**
     * Loading avatar via callback.
     * 
     * 
     */
    private class CallbackRetriever extends AvatarRetriever {
        private AvatarCallback callback;

        public CallbackRetriever(String theUri, UriValidator theValidator, Activity theActivity,
                Handler theHandler, AvatarCallback theCallback) {
            super(theUri, theValidator, theActivity, theHandler);
            callback = theCallback;
        }

        /**
         * Delivers new avatar to the callback.
         * 
         * @param bitmap
         *            Loaded avatar.
         */
        protected void onAvatarLoaded(Bitmap bitmap) {
            callback.onAvatarReady(uri, bitmap);
        }
    }

    /**
     * Interface for avatar validation. Avatar loading can take a time. Used for checking if the
     * avatar for the uri is still needed.
     * 
     */
    public static interface UriValidator {
        public boolean isValid(String uri);
    }

    /**
     * Callback to return avatar to when it is ready.
     * 
     */
    public static interface AvatarCallback {
        public void onAvatarReady(String uri, Bitmap bitmap);
    }

    public AvatarLoader() {
        // Each loader owns its own looper thread, and every retriever runs there one after
        // another.
        handler2 = new Handler(new LooperThreadHolder().getLooper());
    }

    /**
     * Retrieves avatar for the given uri and sets it to the image view. Before starting the task
     * cancels the previous one for the same uri.
     * 
     * @param uri
     *            Uri for the avatar.
     * @param uriValidator
     *            Uri validator to check if we are still interested in the avatar.
     * @param imageView
     *            Image view on which the avatar will be displayed.
     * @param activity
     *            Current activity.
     * @param handler
     *            Handler of the thread on which the avatar is delivered.
     */
    public synchronized void retrieve(String uri, UriValidator uriValidator, ImageView imageView,
            Activity activity, Handler handler) {
        if (handler2 == null) {
            throw new IllegalStateException("Already destroyed");
        }

        // Both retrieve overloads share this map, so an image-view request cancels a pending
        // callback request for the same uri, and the other way round. Cancelling stops only
        // delivery; the old load still runs.
        AvatarRetriever oldOne = retrievers.get(uri);
        if (oldOne != null) {
            oldOne.cancel();
        }

        AvatarRetriever newOne = new ImageViewRetriever(uri, uriValidator, activity, handler,
                imageView);
        retrievers.put(uri, newOne);
        handler2.post(newOne);
    }

    /**
     * Retrieves avatar for the given uri delivering it via callback. Before starting the task
     * cancels the previous one for the same uri.
     * 
     * @param uri
     *            Uri for the avatar.
     * @param uriValidator
     *            Uri validator to check if we are still interested in the avatar.
     * @param callback
     *            Called when avatar is ready.
     * @param activity
     *            Current activity.
     * @param handler
     *            Handler of the thread on which the avatar is delivered.
     */
    public synchronized void retrieve(String uri, UriValidator uriValidator, AvatarCallback callback,
            Activity activity, Handler handler) {

        if (handler2 == null) {
            throw new IllegalStateException("Already destroyed");
        }

        AvatarRetriever oldOne = retrievers.get(uri);
        if (oldOne != null) {
            oldOne.cancel();
        }

        AvatarRetriever newOne = new CallbackRetriever(uri, uriValidator, activity, handler, callback);
        retrievers.put(uri, newOne);
        handler2.post(newOne);
    }

    /**
     * Stops the background thread; no further avatars can be retrieved.
     */
    public synchronized void cancel() {
        if (handler2 != null) {
            // Quitting the looper drops retrievers not yet run. Results already posted to a
            // delivery handler still arrive.
            handler2.getLooper().quit();
            handler2 = null;
        }
    }

    /**
     * Protected so that a subclass can change how loaded avatars are applied.
     */
    protected void setAvatar(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundDrawable(imageView.getResources().getDrawable(R.color.transparent));
    }
}
