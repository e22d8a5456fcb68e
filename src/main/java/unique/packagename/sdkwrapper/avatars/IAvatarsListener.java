/*
 * Callbacks for avatar download events, relayed by AvatarWrapper from the avatar manager.
 */
package unique.packagename.sdkwrapper.avatars;

public interface IAvatarsListener {

	public abstract void onNewAvatarThumbnailDownloaded(String contactId);

	public abstract void onNewAvatarDownloaded(String login);

	public abstract void onMyProfileAvatarDownloaded();

}
