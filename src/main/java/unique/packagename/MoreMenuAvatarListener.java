/*
 * Refreshes the avatar inside the more popup once the user's own profile avatar has downloaded;
 * DialerTabsActivity registers it only when no profile bitmap was available while it was building
 * the popup. Download events for other users are ignored.
 */
package unique.packagename;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import unique.packagename.features.avatar.AvatarDownloadListener;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.ProfileManager;

class MoreMenuAvatarListener implements AvatarDownloadListener
{
	// popup layout view holding the avatar
	private final View avatarView;
	// used to get context for resources (colors etc) and handler
	final DialerTabsActivity activity;

	MoreMenuAvatarListener(DialerTabsActivity activity, View avatarView)
	{
		this.activity = activity;
		this.avatarView = avatarView;
	}

	@Override
	public void onNewAvatarThumbnailDownloaded(String login)
	{
		// we are not dealing with others profile here
	}

	@Override
	public void onMyProfileAvatarDownloaded()
	{
		// The update is posted to the activity's handler, which is bound to the main looper,
		// because it changes views.
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final ImageView avatar = (ImageView) avatarView
						.findViewById(R.id.avatar_image);

				// The round background is set first and stays in place when no bitmap is available
				// yet.
				avatar.setBackgroundDrawable(activity.context.getResources().getDrawable(R.drawable.avatar_bg_circle));

				if (avatar != null)
				{
					Bitmap latestBitmap = ProfileManager
							.getProfileBitmap();

					if (latestBitmap != null)
					{
						avatar.setImageBitmap(MyProfileActivity.makeCircularBitmap(latestBitmap));
						avatar.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
					} else
					{
						avatar.setBackgroundDrawable(activity.context
								.getResources().getDrawable(
										R.drawable.avatar_bg_circle));
					}
				}
			}
		});
	}

	@Override
	public void onNewAvatarDownloaded(String login)
	{
		// not dealing with others avatar here
	}
}
