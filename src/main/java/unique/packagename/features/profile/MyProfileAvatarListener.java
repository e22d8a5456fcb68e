/*
 * Passes only the "own avatar downloaded" callback on to the activity, posting refreshAvatar
 * through its handler; callbacks for other users' avatars and thumbnails are ignored.
 */
package unique.packagename.features.profile;

import unique.packagename.features.avatar.AvatarDownloadListener;

class MyProfileAvatarListener implements AvatarDownloadListener {

	final MyProfileActivity activity;

	MyProfileAvatarListener(MyProfileActivity ac) {
		activity = ac;
	}

	@Override
	public void onNewAvatarDownloaded(String login) {

	}

	@Override
	public void onNewAvatarThumbnailDownloaded(String login) {

	}

	@Override
	public void onMyProfileAvatarDownloaded() {
		activity.handler.post(new Runnable() {

			@Override
			public void run() {
				activity.refreshAvatar();
			}
		});
	}

}
