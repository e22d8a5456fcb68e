package unique.packagename.sdkwrapper.avatars;

import android.graphics.Bitmap;

/**
 * Wrapper for avatar jobs
 * 
 */

public interface IAvatarsWrapper {

	/**
	 * Register avatar download
	 * 
	 * @param listener
	 *            Registering listener
	 */
	public abstract void addAvatarListener(IAvatarsListener listener);

	/**
	 * Unregister avatar download
	 * 
	 * @param listener
	 *            Unregistering listener
	 */
	public abstract void removeAvatarListener(IAvatarsListener listener);

	/**
	 * Gets avatar for login
	 * 
	 * @param login
	 * @return
	 */
	public abstract int getAvatar(String login);

	/**
	 * Gets the Avatar's file full path for a user
	 * 
	 * @param login
	 * @return
	 */
	public abstract String getAvatarFullPath(String login);

	/**
	 * Downloads My Own Profile Avatar
	 */
	public abstract void getMyAvatar();

	/**
	 * Gets Temporary Thumbnail Avatar
	 * 
	 * @param login
	 * @return
	 */
	public abstract int getTempThumbnailAvatar(String login);

	/**
	 * Gets thumbnail file name
	 * 
	 * @param login
	 * @return
	 */
	public abstract String getThumbnailFilename(String login);

	/**
	 * Gets Avatar file as a Bitmap
	 * 
	 * @param login
	 * @return
	 */
	public abstract Bitmap loadAvatarImageBitmap(String login);

	/**
	 * Gets Thumbnail file as a Bitmap
	 * 
	 * @param login
	 * @return
	 */
	public abstract Bitmap loadThumbnailImageBitmap(String login);

	/**
	 * Gets Temporary Thumbnail file as a Bitmap
	 * 
	 * @param login
	 * @return
	 */
	public abstract Bitmap loadTempThumbnailImageBitmap(String login);

	/**
	 * Uploads avatar
	 * 
	 * @param fileName
	 * @return
	 */
	public abstract String sendAvatar(String fileName);

	/**
	 * Gets my own Profile avatar as a Bitmap
	 * 
	 * @return
	 */
	public abstract Bitmap loadMyAvatar();

}
