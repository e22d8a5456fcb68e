/*
 * Builds a support e-mail around the device log: start opens the input screen; sendLogs dumps the
 * log with logcat into a cache file, zips that one file and offers it through an app chooser,
 * addressed to support, with the user's address and description as the body.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieApplication;

/**
 * Collects the app's system log and sends it, zipped, by e-mail to support with the user's
 * address and description.
 */
public class LogCollector {

	/** Opens the screen where the user enters an address and describes the problem. */
	public static void start(Context context) {
		Intent intent = new Intent(context, LogCollectorInputActivity.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void sendLogs(String sender, String description) {
		Context context = VippieApplication.getContext();
		File dir = context.getExternalCacheDir();
		// The external cache is null when shared storage is unavailable; the internal cache is
		// used then.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		File log = new File(dir, "syslog.txt");
		File zip = new File(dir, "syslog.zip");
		try {
			// -d dumps the current buffer and exits, so the read loop ends; -v time prefixes each
			// line with its timestamp.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			InputStream in = process.getInputStream();
			FileOutputStream out = new FileOutputStream(log);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (Exception e) {
			LogFacade.warning("LogCollector: system log not read", e);
		}
		Set<File> files = new HashSet<File>();
		files.add(log);
		FileUtils.zipFiles(files, zip.getAbsolutePath());

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.support_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, DeviceInfo.sysLogTitle);
		intent.putExtra(Intent.EXTRA_TEXT, sender + "\n\n" + description);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
		Intent chooser = Intent.createChooser(intent, DeviceInfo.sysLogTitle);
		// The application context is not an activity, so the chooser also needs a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
