/*
 * Caches avatar bitmaps by key behind soft references: onAvatarReady fills the cache and getBitmap
 * reads it. Both are synchronized on the instance, so the two collections change together across
 * threads. A key reported with a null avatar is remembered as missing and gets the default bitmap
 * without calling onCacheMiss. Subclasses can override onCacheMiss to load on demand and
 * getDefaultBitmap to supply a placeholder.
 */
package unique.packagename.contacts;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;

public class BitmapCache implements AvatarLoader.AvatarCallback {
	
	private final HashMap<String, Reference<Bitmap>> softBitmaps = new HashMap<String, Reference<Bitmap>>();
	private final HashSet<String> missingKeys = new HashSet<String>();
	
	// implementation of AvatarCallback interface
	
	@Override
	public synchronized void onAvatarReady(String key, Bitmap avatar) 
	{
		if (avatar != null) 
		{
			Reference<Bitmap> softbitmap = createSoftReference(avatar);
			softBitmaps.put(key, softbitmap );
			missingKeys.remove(key);
		} 
		else
		{
			// getBitmap checks missingKeys first. A later avatar for such a key removes it from
			// missingKeys.
			missingKeys.add(key);
		}
	}

	private Reference<Bitmap> createSoftReference( Bitmap bitmap )
	{
		return new SoftReference<Bitmap>( bitmap );		
	}
	
	protected void onCacheMiss( String key )
	{		
	}
	
	protected Bitmap getDefaultBitmap()
	{
		return null;		
	}
	
	public synchronized Bitmap getBitmap( String key )
	{	
		if( missingKeys.contains(key) )
		{
			return getDefaultBitmap();
		}
		
		Reference<Bitmap> ref  = softBitmaps.get( key );
		// A soft reference can be cleared under memory pressure, so a stored entry may still yield
		// null and take the miss path.
		Bitmap bitmap = ref != null ? ref.get() : null;

		if( bitmap != null )
		{
			return bitmap;
		}
		
		onCacheMiss( key );
		return getDefaultBitmap();
	}

}
