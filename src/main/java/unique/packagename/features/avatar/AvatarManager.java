package unique.packagename.features.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.http.AuthHelper;

/**
 * Downloads avatars from the web API into /sdcard/Vippie/avatars and uploads the user's own one.
 * Files: "<login>.jpg" full size, "<login>_thumbnail.jpg" thumbnail, "temp/<login>_thumbnail.jpg"
 * search result thumbnail, "my_avatar.jpg" the user's own avatar.
 * Request: POST API/avatar.ashx, Basic login:password, form m=get, u=login (none for the own
 * avatar), s=t|f (thumbnail/full); answer 200 with the JPEG, 404 when there is none. Upload: form
 * m=set, d=Base64 of the JPEG; answer the new avatar key (more than 3 characters) or an error code.
 */
public class AvatarManager implements ISipManager.SipManagerListener {

	public static final String AVATAR_DIR = "/sdcard/Vippie/avatars/";
	private static final String MY_AVATAR = AVATAR_DIR + "my_avatar.jpg";
	private static final String avatarUrl = PJSIPWrapper.getServerUrl() + "/avatar.ashx";

	private final CopyOnWriteArraySet<AvatarDownloadListener> listeners = new CopyOnWriteArraySet<AvatarDownloadListener>();
	// logins whose thumbnail was already asked for in this run, so a missing one is fetched once
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	// runs the background downloads while the SIP manager is started
	private ExecutorService worker;

	public synchronized void start() {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
	}

	public synchronized void stop() {
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
		requested.clear();
	}

	/**
	 * Queues the job; false while stopped.
	 */
	private synchronized boolean runInBackground(Runnable job) {
		if (worker == null) {
			return false;
		}
		worker.execute(job);
		return true;
	}

	public void addListener(AvatarDownloadListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AvatarDownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fetches the own avatar in the background; listeners hear onMyProfileAvatarDownloaded once it
	 * is stored. A definite answer (stored or none on the server) marks the first check as done.
	 */
	public void downloadMyProfileAvatar() {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				int code = download(null, "f", MY_AVATAR);
				if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND) {
					VippieApplication.getSettings().getSettingsManager().setBoolean("my_profile_av_first_check", true);
					VippieApplication.getSettings().getSettingsManager().save();
				}
				if (code == HttpURLConnection.HTTP_OK) {
					for (AvatarDownloadListener l : listeners) {
						l.onMyProfileAvatarDownloaded();
					}
				}
			}
		});
	}

	/**
	 * Blocking: stores the full-size avatar of login and tells the listeners. Returns the HTTP
	 * status, -1 when the server could not be reached.
	 */
	public int fetchFullSize(String login) {
		int code = download(login, "f", AVATAR_DIR + login + ".jpg");
		if (code == HttpURLConnection.HTTP_OK) {
			for (AvatarDownloadListener l : listeners) {
				l.onNewAvatarDownloaded(login);
			}
		}
		return code;
	}

	/**
	 * Blocking: stores the thumbnail of a search result under temp/. Returns as fetchFullSize.
	 */
	public int fetchTempThumbnail(String login) {
		int code = download(login, "t", AVATAR_DIR + "temp/" + login + "_thumbnail.jpg");
		if (code == HttpURLConnection.HTTP_OK) {
			for (AvatarDownloadListener l : listeners) {
				l.onNewAvatarThumbnailDownloaded(login);
			}
		}
		return code;
	}

	public String getThumbnailFilename(String login) {
		return AVATAR_DIR + login + "_thumbnail.jpg";
	}

	/**
	 * Path of the stored thumbnail of login, or the text "null" when there is none yet; a missing
	 * one is then fetched once in the background and announced with onNewAvatarDownloaded.
	 */
	public String getAvatarPath(final String login) {
		if (login == null || login.length() == 0) {
			return "null";
		}
		final String path = getThumbnailFilename(login);
		if (new File(path).exists()) {
			return path;
		}
		if (requested.add(login)) {
			boolean queued = runInBackground(new Runnable() {
				@Override
				public void run() {
					if (download(login, "t", path) == HttpURLConnection.HTTP_OK) {
						for (AvatarDownloadListener l : listeners) {
							l.onNewAvatarDownloaded(login);
						}
					}
				}
			});
			if (!queued) {
				requested.remove(login);
			}
		}
		return "null";
	}

	// avatars are fetched over HTTP; the SIP manager's events carry nothing for them

	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onReady(ISipManager sipManager) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int statusCode, int timeToExpire, String message) {
	}

	public static Bitmap loadAvatarBitmap(String login) {
		return BitmapFactory.decodeFile(AVATAR_DIR + login + ".jpg");
	}

	public static Bitmap loadThumbnailBitmap(String login) {
		return BitmapFactory.decodeFile(AVATAR_DIR + login + "_thumbnail.jpg");
	}

	public static Bitmap loadTempThumbnailBitmap(String login) {
		return BitmapFactory.decodeFile(AVATAR_DIR + "temp/" + login + "_thumbnail.jpg");
	}

	public static Bitmap loadMyProfileBitmap() {
		return BitmapFactory.decodeFile(MY_AVATAR);
	}

	/**
	 * Blocking: sends the JPEG at filePath as the own avatar. On success the file becomes the
	 * stored own avatar and the returned key the avatar's last-change mark; the answer text is
	 * returned either way ("" when the server could not be reached).
	 */
	public static String uploadAvatar(String filePath) {
		String key = "";
		try {
			byte[] data = readFile(new File(filePath));
			String body = "m=set&d=" + URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8");
			HttpURLConnection connection = open(body);
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					key = new String(readAll(connection.getInputStream()), "UTF-8").trim();
				}
			} finally {
				connection.disconnect();
			}
			if (key.length() > 3) {
				writeFile(new File(MY_AVATAR), data);
				VippieApplication.getSettings().setAvatarLastChange(key);
			}
		} catch (Exception e) {
			LogFacade.error("AvatarManager: upload failed", e);
		}
		return key;
	}

	/**
	 * Stores the answer to a get request at target when the server has an avatar.
	 */
	private static int download(String login, String size, String target) {
		try {
			String body = "m=get&s=" + size + (login == null ? "" : "&u=" + URLEncoder.encode(login, "UTF-8"));
			HttpURLConnection connection = open(body);
			try {
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					writeFile(new File(target), readAll(connection.getInputStream()));
				}
				return code;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LogFacade.error("AvatarManager: download failed for " + login, e);
			return -1;
		}
	}

	private static HttpURLConnection open(String body) throws Exception {
		HttpURLConnection connection = AuthHelper.openPost(avatarUrl);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = connection.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		return connection;
	}

	private static byte[] readFile(File file) throws Exception {
		return readAll(new FileInputStream(file));
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}

	private static void writeFile(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}
}
