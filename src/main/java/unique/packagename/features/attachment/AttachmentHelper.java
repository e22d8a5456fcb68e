package unique.packagename.features.attachment;

import android.content.Context;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.util.LogFacade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.http.AuthHelper;

/**
 * Attachment messages and their file transfers. A message carries "~[ATT:id;type;name;scale]"
 * (type 0 image, 1 video, 2 audio; name is the file name part after the id, e.g. ".jpg"); the
 * file lives in ATTACHMENT_DIR as id + name. Transfers go to the web API:
 * POST API/attachment.ashx?m=put&to=user, Basic login:password, body the file (Content-Type its
 * mime type), answer the new id (digits, more than 3); POST API/attachment.ashx?m=get&id=N&l=user,
 * answer 200 with the file, 404 when unknown.
 */
public class AttachmentHelper {

	public static final String ATTACHMENT_DIR = "/sdcard/Vippie/attachments/";
	private static final String PAYLOAD_MARK = "~[ATT:";
	private static final String attachmentUrl = PJSIPWrapper.getServerUrl() + "/attachment.ashx";

	// progress states besides 0..100 percent; values stay within Integer's cache, callers compare with ==
	public static final Integer STATE_IDLE = Integer.valueOf(-1);
	public static final Integer STATE_FAILED = Integer.valueOf(-2);
	public static final Integer STATE_COMPLETED = Integer.valueOf(101);

	private final Context context;
	private final Map<Long, Integer> progress = new ConcurrentHashMap<Long, Integer>();
	private final CopyOnWriteArraySet<AttachmentProgressListener> progressListeners = new CopyOnWriteArraySet<AttachmentProgressListener>();
	private final CopyOnWriteArraySet<AttachmentUpdateListener> updateListeners = new CopyOnWriteArraySet<AttachmentUpdateListener>();

	public AttachmentHelper(Context context) {
		this.context = context;
	}

	/**
	 * What an attachment message carries.
	 */
	public static class AttachmentInfo {
		final long id;
		final int type;
		final String name;
		final int scale;

		AttachmentInfo(long id, int type, String name, int scale) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.scale = scale;
		}

		/**
		 * The attachment in a message body, or null when the body is no attachment message.
		 */
		public static AttachmentInfo parse(String body) {
			if (body == null || !body.startsWith(PAYLOAD_MARK) || !body.endsWith("]")) {
				return null;
			}
			String[] parts = body.substring(PAYLOAD_MARK.length(), body.length() - 1).split(";", -1);
			try {
				return new AttachmentInfo(Long.parseLong(parts[0]), Integer.parseInt(parts[1]), parts[2],
						Integer.parseInt(parts[3]));
			} catch (Exception e) {
				LogFacade.warning("AttachmentHelper: bad attachment payload " + body, e);
				return null;
			}
		}
	}

	public static String buildAttachmentPayload(long id, int type, String name) {
		return buildAttachmentPayload(id, type, name, 0);
	}

	public static String buildAttachmentPayload(long id, int type, String name, int scaleFactor) {
		return PAYLOAD_MARK + id + ";" + type + ";" + name + ";" + scaleFactor + "]";
	}

	/**
	 * -1 for a plain text message.
	 */
	public static int getAttachmentType(AttachmentInfo info) {
		return info == null ? -1 : info.type;
	}

	public static Long getAttachmentId(AttachmentInfo info) {
		return info == null ? null : Long.valueOf(info.id);
	}

	public static String getFileName(AttachmentInfo info) {
		return info == null ? null : info.name;
	}

	/**
	 * A new file name made of digits, so that extractId gives it back as an id.
	 */
	public static String generateFileName() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * The file name without folder and extension, e.g. "/a/123.jpg" gives "123".
	 */
	public static String extractId(String path) {
		String name = new File(path).getName();
		int dot = name.indexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static boolean copyFile(String from, String to) {
		try {
			new File(to).getParentFile().mkdirs();
			FileInputStream in = new FileInputStream(from);
			OutputStream out;
			try {
				out = new FileOutputStream(to);
			} catch (Exception openError) {
				in.close();
				throw openError;
			}
			copy(in, out, -1, null, null);
			return true;
		} catch (Exception e) {
			LogFacade.error("AttachmentHelper: copy failed " + from, e);
			return false;
		}
	}

	public void addListener(AttachmentProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeListener(AttachmentProgressListener listener) {
		progressListeners.remove(listener);
	}

	public void addListener(AttachmentUpdateListener listener) {
		updateListeners.add(listener);
	}

	public void removeListener(AttachmentUpdateListener listener) {
		updateListeners.remove(listener);
	}

	/**
	 * 0..100 while a transfer runs, else STATE_COMPLETED or STATE_FAILED; STATE_COMPLETED for an
	 * attachment with no transfer in this run.
	 */
	public Integer getProgress(Long id) {
		Integer value = id == null ? null : progress.get(id);
		return value == null ? STATE_COMPLETED : value;
	}

	/**
	 * Blocking upload of the file at path for user; progress is told under the id extractId gives
	 * for path. Returns the server's id for the file, or "" when the upload failed.
	 */
	public String sendFile(String path, String user, String mimeType) {
		Long id = Long.valueOf(extractId(path));
		String result = "";
		try {
			File file = new File(path);
			HttpURLConnection connection = open("m=put&to=" + URLEncoder.encode(user, "UTF-8"));
			try {
				connection.setRequestProperty("Content-Type", mimeType);
				connection.setFixedLengthStreamingMode((int) file.length());
				OutputStream body = connection.getOutputStream();
				copy(new FileInputStream(file), body, file.length(), id, this);
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(connection.getInputStream(), out, -1, null, null);
					result = out.toString("UTF-8").trim();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LogFacade.error("AttachmentHelper: upload failed " + path, e);
		}
		finish(id, result.length() > 3);
		return result;
	}

	/**
	 * Blocking download of attachment id into ATTACHMENT_DIR as id + the base name of name.
	 * Returns that file name, or "" when the download failed.
	 */
	public String downloadAttachment(String user, long id, String name) {
		Long key = Long.valueOf(id);
		String fileName = id + new File(String.valueOf(name).replace('\\', '/')).getName();
		File target = new File(ATTACHMENT_DIR, fileName);
		boolean ok = false;
		try {
			HttpURLConnection connection = open("m=get&id=" + id + "&l=" + URLEncoder.encode(String.valueOf(user), "UTF-8"));
			try {
				connection.getOutputStream().close();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					target.getParentFile().mkdirs();
					File part = new File(ATTACHMENT_DIR, fileName + ".part");
					copy(connection.getInputStream(), new FileOutputStream(part), connection.getContentLength(), key, this);
					ok = part.renameTo(target);
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LogFacade.error("AttachmentHelper: download failed " + id, e);
		}
		finish(key, ok);
		return ok ? fileName : "";
	}

	private HttpURLConnection open(String query) throws Exception {
		HttpURLConnection connection = AuthHelper.openPost(attachmentUrl + "?" + query);
		return connection;
	}

	/**
	 * Copies and closes both streams; with a helper, an id and a known length the percentage is
	 * told on the way.
	 */
	private static void copy(InputStream in, OutputStream out, long length, Long id, AttachmentHelper helper)
			throws Exception {
		byte[] buffer = new byte[8192];
		long done = 0;
		int lastPercent = -1;
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (helper != null && length > 0 && (int) (done * 100 / length) != lastPercent) {
					lastPercent = (int) (done * 100 / length);
					helper.setProgress(id, lastPercent);
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void setProgress(Long id, int percent) {
		progress.put(id, Integer.valueOf(percent));
		for (AttachmentProgressListener l : progressListeners) {
			l.onAttachmentProgress(id, percent);
		}
	}

	private void finish(Long id, boolean ok) {
		Integer state = ok ? STATE_COMPLETED : STATE_FAILED;
		progress.put(id, state);
		for (AttachmentUpdateListener l : updateListeners) {
			l.onAttachmentUpdated(id, state.intValue());
		}
	}
}
