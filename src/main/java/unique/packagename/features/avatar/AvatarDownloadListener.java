package unique.packagename.features.avatar;

/**
 * Receives avatar download results. Full images and thumbnails arrive through separate callbacks,
 * and a change to the user's own profile avatar carries no path.
 */
public interface AvatarDownloadListener {
	/**
	 * New avatar was downloaded and saved
	 * 
	 * @param filePath
	 *            the login whose avatar was saved
	 */
	public void onNewAvatarDownloaded(String filePath);

	/**
	 * New avatar thumbnail was downloaded from the server.
	 * 
	 * @param filePath
	 *            the login whose thumbnail was saved
	 */
	public void onNewAvatarThumbnailDownloaded(String filePath);

	/**
	 * Current user's profile avatar has changed on the server
	 */
	public void onMyProfileAvatarDownloaded();
}
