/*
 * Adapts the application's avatar manager to the IAvatarsWrapper interface. Each caller listener
 * is wrapped in an AvatarDownloadListener that forwards the three download events. A map keeps
 * each pair so that removal can find the exact wrapper registered with the manager. Fetch, path,
 * thumbnail and my-avatar calls go to the manager, which is looked up through the SIP manager on
 * every call. The bitmap loaders and the upload call static AvatarManager methods.
 */
package unique.packagename.sdkwrapper.avatars;

import android.graphics.Bitmap;

import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarDownloadListener;
import unique.packagename.features.avatar.AvatarManager;

public class AvatarWrapper implements IAvatarsWrapper {
	/**
	 * Keyed by caller listener and holding the forwarding wrapper registered for it. A second add
	 * with the same listener replaces its entry, so only the newest wrapper is found on removal.
	 */
	HashMap<IAvatarsListener, AvatarDownloadListener> listeners = new HashMap<IAvatarsListener, AvatarDownloadListener>();

	@Override
	public void addAvatarListener(final IAvatarsListener listener) {
		AvatarDownloadListener downloadListener = new AvatarDownloadListener() {

			@Override
			public void onNewAvatarThumbnailDownloaded(String contactId) {
				listener.onNewAvatarThumbnailDownloaded(contactId);
			}

			@Override
			public void onNewAvatarDownloaded(String login) {
				listener.onNewAvatarDownloaded(login);
			}

			@Override
			public void onMyProfileAvatarDownloaded() {
				listener.onMyProfileAvatarDownloaded();
			}
		};
		listeners.put(listener, downloadListener);

		VippieApplication.getSipManager().getAvatarManager().addListener(downloadListener);
	}

	@Override
	public void removeAvatarListener(IAvatarsListener listener) {
		// A listener that was never added, or was already removed, finds null and the call does
		// nothing.
		AvatarDownloadListener d = listeners.get(listener);
		if (d != null) {
			VippieApplication.getSipManager().getAvatarManager().removeListener(d);
			listeners.remove(listener);
		}

	}

	@Override
	public int getAvatar(String login) {
		return VippieApplication.getSipManager().getAvatarManager().fetchFullSize(login);
	}

	@Override
	public String getAvatarFullPath(String login) {
		return VippieApplication.getSipManager().getAvatarManager().getAvatarPath(login);
	}

	@Override
	public void getMyAvatar() {
		VippieApplication.getSipManager().getAvatarManager().downloadMyProfileAvatar();
	}

	@Override
	public int getTempThumbnailAvatar(String login) {
		return VippieApplication.getSipManager().getAvatarManager().fetchTempThumbnail(login);
	}

	@Override
	public String getThumbnailFilename(String login) {
		return VippieApplication.getSipManager().getAvatarManager().getThumbnailFilename(login);
	}

	@Override
	public Bitmap loadAvatarImageBitmap(String login) {
		VippieApplication.getSipManager().getAvatarManager();
		return AvatarManager.loadAvatarBitmap(login);
	}

	@Override
	public Bitmap loadThumbnailImageBitmap(String login) {
		VippieApplication.getSipManager().getAvatarManager();
		return AvatarManager.loadThumbnailBitmap(login);
	}

	@Override
	public Bitmap loadTempThumbnailImageBitmap(String login) {
		VippieApplication.getSipManager().getAvatarManager();
		return AvatarManager.loadTempThumbnailBitmap(login);
	}

	@Override
	public String sendAvatar(String filePath) {
		VippieApplication.getSipManager().getAvatarManager();
		return AvatarManager.uploadAvatar(filePath);
	}

	@Override
	public Bitmap loadMyAvatar() {
		VippieApplication.getSipManager().getAvatarManager();
		return AvatarManager.loadMyProfileBitmap();
	}

}
