/*
 * Runs on a worker thread to turn a cropped bitmap into the uploaded avatar. It writes the bitmap
 * as a JPEG at quality 95 to a fixed temp file, recycles the bitmap and uploads the file through
 * AvatarManager. When the returned key is longer than three characters, it posts refreshAvatar to
 * the activity's handler so the redraw happens on the UI thread.
 */
package unique.packagename.features.profile;

import android.graphics.Bitmap;

import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unique.packagename.features.avatar.AvatarManager;

class CameraImageSaver implements Runnable {

	private final Bitmap bitmap;
	final MyProfileActivity activity;

	CameraImageSaver(MyProfileActivity ac, Bitmap b) {
		activity = ac;
		bitmap = b;
	}

	@Override
	public void run() {
		try {
			File photo = new File("/sdcard/Vippie/avatars/VippieAvatarTemp.jpg");
			OutputStream os = new FileOutputStream(photo);
			boolean saveing = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
			LogFacade.debug("On crop from camera result of saveing: " + saveing);
			os.flush();
			os.close();
			// The bitmap must not be used after recycle, so this comes only after compress has
			// finished writing it.
			bitmap.recycle();

			String avatarKey = AvatarManager.uploadAvatar(photo.getPath());
			if (avatarKey.length() > 3) {
				activity.handler.post(new Runnable() {

					@Override
					public void run() {
						activity.refreshAvatar();
					}
				});
			}
		} catch (Exception e) {
			LogFacade.error("MyProfileActivity: error sending avatar", e);
		} finally {
			// The finally block removes both the camera temp file and the crop temp file even when
			// compression or upload throws.
			File photo = new File("/sdcard/Vippie/avatars/VippieAvatarTemp.jpg");
			if (photo.exists()) {
				photo.delete();
			}
			File temp = new File("/sdcard/Vippie/avatars/VippieCropTemp.jpg");
			if (temp.exists()) {
				temp.delete();
			}
		}
	}
}
