/*
 * File helpers: zipFiles writes a set of files into one archive, and decodeAndClose turns a stream
 * into a bitmap and closes the stream. getImageSampleSize picks a decode scale from an image's
 * dimensions without loading its pixels.
 */
package unique.packagename.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.jalvatra.util.LogFacade;

public class FileUtils {

	/**
	 * 
	 * @param files Files to zip
	 * @param zippedFilePath path to the zipped archive
	 */
	
	public static void zipFiles(Set<File> files, String zippedFilePath) {
	  BufferedInputStream origin = null;
	  FileOutputStream dest = null;
	  ZipOutputStream out = null;
	  try{
	    dest = new FileOutputStream(zippedFilePath);
	    out = new ZipOutputStream(
	      new BufferedOutputStream(dest));
	    byte data[] = new byte[2048];

	    // Each file becomes one entry named by its absolute path; an exception on any file logs a
	    // warning and skips the remaining files.
	    for(File currentFile : files) {
	      LogFacade.debug(String.format("FileUtils Zipping file: %s into: %s", currentFile.getAbsoluteFile(),
	          zippedFilePath));
	      FileInputStream fi = new FileInputStream(currentFile);
	      origin = new BufferedInputStream(fi, 2048);

	      ZipEntry entry = new ZipEntry(currentFile.getAbsolutePath());
	      out.putNextEntry(entry);
	      int count;
	      while ((count = origin.read(data, 0, 2048)) != -1) {
	        out.write(data, 0, count);
	      }
	      // origin always refers to the file being read, so if an exception is thrown the finally
	      // block closes that stream.
	      origin.close();
	    }
	    out.close();
	    LogFacade.debug("FileUtils Zipping finished");
	  } catch(Exception e) {
	    LogFacade.warning("FileUtils exception during zipping files", e);
	  } finally {
	    closeQuietly(origin);
	    // Closing the zip stream also closes the buffered and file streams beneath it; dest is
	    // closed directly only when the zip stream was never created.
	    closeQuietly(out != null ? out : dest);
	  }
	}

	/** Decodes the stream and closes it; null for a null stream or data that does not decode. */
	public static Bitmap decodeAndClose(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LogFacade.error(e);
			}
		}
	}

	private static void closeQuietly(Closeable c) {
	  if (c == null) return;
	  try {
	    c.close();
	  } catch (IOException ignored) {
	  }
	}
	
	public static int getImageSampleSize(String imgPath) {
		int scale = 1;
		imgPath = imgPath.replace("file://", "");
		
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, bo);

		// check pic orientation (portrait/landscape)
		if (bo.outHeight < bo.outWidth) {
			scale = 2;
		}
		return scale;
	}
}
