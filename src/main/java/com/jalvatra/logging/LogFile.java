package com.jalvatra.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Orders by modification time, then by absolute path; equality uses the absolute path, so in a
 * sorted set two files with the same time stay distinct.
 */
public class LogFile implements Comparable {
	
	private File file;
	private long modified;

	public InputStream openStream() throws LogStreamException {
		try {
			return new FileInputStream(file);
		} catch (Exception e) {
			throw new LogStreamException("Could not get file input stream: " + file, e);
		}
	}
	
	public int compareModified(LogFile candiate) {
		// Maps the long difference to -1, 0 or 1; casting it to int could change its sign.
		long diff = getModified() - candiate.getModified();
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}
	
	private long getModified() {
		return modified;
	}
	
	@Override
	public int hashCode() {
		return file.getAbsolutePath().hashCode();
	};

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof LogFile)) return false;
		if(o == this) return true;
		
		LogFile another = (LogFile) o;	
		return file.getAbsolutePath().equals(another.file.getAbsolutePath());
	}
	
	@Override
	public String toString() {
		return file.getAbsolutePath();
	}

	
	public int compareTo(Object another) {
		int result = compareModified((LogFile) another);
		return result != 0 ? result : file.getAbsolutePath().compareTo(((LogFile) another).file.getAbsolutePath());
	}
}
