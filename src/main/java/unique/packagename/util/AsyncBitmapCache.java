/*
 * Keeps an in-memory map from keys to bitmaps and fills it in the background. getBitmap returns a
 * cached bitmap at once; otherwise it queues a LoadTask on one worker thread and returns the
 * default bitmap. The task checks the map again, tries each BitmapSource in array order until one
 * returns a non-null bitmap, and stores it only if that source's shouldCache is true. It then
 * passes the bitmap to the listener on the worker thread. All map access holds the map's lock, so
 * the caller's thread and the worker share it; removeFromCache drops entries whose key's phones
 * resolve to a given number.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.LogFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.sip.SipContactsSynchronizationManager;

public class AsyncBitmapCache<T> implements BitmapCallbacks<T> {

    /**
     * A source returns a bitmap or null; shouldCache decides whether a bitmap it produced is kept
     * in the map.
     */
    public interface BitmapSource<T> {
        boolean shouldCache();

        Bitmap loadBitmap(T t);
    }

    /**
     * Pairs a loaded bitmap with the shouldCache flag of the source that produced it.
     */
    private static class CacheEntry {
        private boolean cacheable;
        public Bitmap bitmap;

        public CacheEntry(Bitmap bitmap, boolean cacheable) {
            this.bitmap = bitmap;
            this.cacheable = cacheable;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public boolean isCacheable() {
            return this.cacheable;
        }
    }

    private class LoadTask implements Runnable {

        private T key;
        private OnBitmapLoadedListener<T> callback;

        public LoadTask(T key, OnBitmapLoadedListener<T> callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Checked again on the worker, since an earlier queued task for the same key may have
            // stored it meanwhile.
            CacheEntry cacheEntry = getCacheEntry(this.key);
            if (cacheEntry == null) {
                cacheEntry = loadFromSources();
                // Bitmaps from sources whose shouldCache is false still reach the listener but are
                // not stored, so each later getBitmap loads them again.
                if (cacheEntry != null && cacheEntry.isCacheable()) {
                    putCacheEntry(this.key, cacheEntry);
                }
            }

            if (this.callback != null) {
                Bitmap bitmap = (cacheEntry != null ? cacheEntry.getBitmap() : null);
                // The listener is not called when every source throws or returns null; the caller
                // keeps whatever getBitmap returned.
                if (bitmap != null) {
                    this.callback.onBitmapLoaded(this.key, bitmap);
                }
            }
        }

        private CacheEntry loadFromSources() {
            CacheEntry cacheEntry = null;
            // The first non-null bitmap wins, and an exception from one source is logged before
            // moving to the next. For example, with sources [A, B], if A throws and B returns a
            // bitmap, B's bitmap and B's shouldCache are used.
            for (BitmapSource bs : sources) {
                try {
                    Bitmap bitmap = bs.loadBitmap(key);
                    if (bitmap == null) {
                        continue;
                    }
                    cacheEntry = new CacheEntry(bitmap, bs.shouldCache());
                    break;
                } catch (Throwable t) {
                    LogFacade.error(String.format("Error while loading bitmap: %s", t));
                }
            }
            return cacheEntry;
        }
    }

    private final Map<T, CacheEntry> cache = new HashMap<T, CacheEntry>();
    /**
     * One thread, so load tasks run one at a time in submission order; repeated requests for a key
     * queue separate tasks, and later ones find the stored entry.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BitmapSource<T>[] sources;

    /**
     * Not assigned in this class, so a cache miss in getBitmap returns null.
     */
    private Bitmap defaultBitmap;

    public AsyncBitmapCache(BitmapSource<T>[] sources) {
        this.sources = sources;
    }

    public void clearCache() {
        synchronized (this.cache) {
            this.cache.clear();
        }
    }

    public Bitmap getBitmap(T t, OnBitmapLoadedListener<T> callback) {
        CacheEntry cacheEntry = getCacheEntry(t);
        if (cacheEntry != null) {
            //We have cached value.
            return cacheEntry.getBitmap();
        }
        // If submit throws, loadAsync only logs it and the listener is never called for this
        // request.
        loadAsync(t, callback);
        return defaultBitmap;
    }

    protected CacheEntry getCacheEntry(T key) {
        synchronized (this.cache) {
            return this.cache.get(key);
        }
    }

    protected void putCacheEntry(T key, CacheEntry cacheEntry) {
        synchronized (this.cache) {
            cache.put(key, cacheEntry);
        }
    }

    protected void loadAsync(T t, OnBitmapLoadedListener<T> callback) {
        LoadTask task = new LoadTask(t, callback);
        try {
            executor.submit(task);
        } catch (Exception e) {
            LogFacade.debug(e);
        }
    }

	/**
	 * Each key is cast to Contact; a key of another type throws ClassCastException, which is
	 * caught and logged, and that entry is skipped. Returns true if at least one entry was
	 * removed.
	 */
	public boolean removeFromCache(String phone) {
    boolean deleted = false;
    synchronized (this.cache) {
      Iterator<Map.Entry<T, CacheEntry>> iterator = this.cache.entrySet().iterator();
      while(iterator.hasNext()) {
        Map.Entry<T, CacheEntry> e = iterator.next();
        try {
          Contact contact = (Contact)e.getKey();
          SipContactsSynchronizationManager sipContactsSynchronizationManager = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
          if(sipContactsSynchronizationManager != null) {
            // This lookup runs once per entry while the map lock is held, so the worker's get and
            // put wait until the whole scan finishes.
            List<String> numbers = sipContactsSynchronizationManager.findCachedNumbers(contact.getPhones());
            if(numbers != null && numbers.size() > 0) {
              for(String number : numbers) {
                if(phone.equals(number)) {
                  iterator.remove();
                  deleted = true;
                  // the entry is gone, a second remove() would throw
                  break;
                }
              }
            }
          }
        } catch(Exception ex) {
          LogFacade.debug("Error casting map item to Contact", ex);
        }
      }
    }
    return deleted;
  }
}
