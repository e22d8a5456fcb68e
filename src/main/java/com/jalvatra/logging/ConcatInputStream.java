/*
 * Presents several log files as one InputStream, read in array order. All files are opened in the
 * constructor. Reads walk an index across the streams, moving on whenever the current one reports
 * end of data, and return -1 only after the last one. The index starts at -1 so the first
 * nextStream call selects stream 0. close closes every stream, however much was read.
 */
package com.jalvatra.logging;

import java.io.IOException;
import java.io.InputStream;

import com.jalvatra.util.LogFacade;

public class ConcatInputStream extends InputStream {
	private InputStream[] streams;
	private int index = -1;
	private InputStream current;
	
	/**
	 * If any file fails to open, the streams opened so far are closed and the exception is
	 * rethrown. Slots not yet opened are null and closeStream skips them.
	 */
	public ConcatInputStream(LogFile[] files) throws LogStreamException {
		
		try {
			 streams = new InputStream[files.length];
			 for(int i = 0;i < files.length; i++) {
				 streams[i] = files[i].openStream();
			 }
		} catch(LogStreamException e) {
			for(int i = 0; i < streams.length; i++) {
				closeStream(streams[i]);
			}
			
			throw e;
		}
	}
	
	private void closeStream(InputStream stream) {
		try {
			if(stream != null) {
				stream.close();
			}
		} catch (IOException ioException) {
			LogFacade.warning("Could not close stream: " + ioException);
		}
	}
	
	@Override
	public int read() throws IOException {
		if(current == null) {
			if(!(nextStream())) {
				return -1;
			}
		}
		
		int value = current.read(); 
		
		// This is a loop rather than a single check, so empty files in the middle are passed over.
		// With files of 0, 0 and 3 bytes, the first byte comes from the third file.
		while(value < 0) {
			if(nextStream()) {
				value = current.read();
			} else {
				return -1;
			}
		}
		
		return value;
	}

	/**
	 * Sums every stream, including ones already read through.
	 */
	@Override
	public int available() throws IOException {
		int total = 0;
		for(InputStream stream: streams) {
			total += stream.available();
		}
		
		return total;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read(byte[] buffer, int startOffset, int length) throws IOException {
		if(current == null) {
			if(!(nextStream())) {
				return -1;
			}
		}
		
		// Keeps reading until length bytes are filled, crossing stream boundaries. For example,
		// asking for 10 with 4 bytes left in the current file and 6 in the next returns 10 from
		// one call.
		int total = 0;
		do {
			int read = current.read(buffer, startOffset + total, length - total);
			
			if(read < 0) {
				// Bytes already copied are returned; -1 is returned only when nothing was read.
				if(!(nextStream())) {
					// end of all streams
					return total == 0 ? -1 : total;
				}
			} else {
				total += read;
			}
		} while (total != length);
		
		return total;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Rewinds to the first stream and calls reset on each underlying stream, so it depends on
	 * those streams' own reset support.
	 */
	@Override
	public synchronized void reset() throws IOException {
		current = null;
		index = -1;
		
		for(InputStream stream: streams) {
			stream.reset();
		}
	}

	@Override
	public long skip(long arg0) throws IOException {
		int i;
		for(i = 0; i < arg0; i++) {
			int value = read();
			
			if(value < 0) {
				return i;
			}
		}
		
		return i;
	}

	@Override
	public void close() throws IOException {
		super.close();
		
		for(InputStream stream: streams) {
			try {
				stream.close();
			} catch (Exception e) {
				LogFacade.warning("Closing stream error: " + e);
			}
		}
	}

	/**
	 * Advances the index. Past the last stream it leaves current unchanged and returns false.
	 */
	private boolean nextStream() {
		index++;
		if(index < streams.length) {
			current = streams[index];
			return true;
		}
		
		return false;
	}
	
}
