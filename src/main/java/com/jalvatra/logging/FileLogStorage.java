/*
 * Stores log lines in a set of files sorted by LogFile order: modification time, then path. Writes
 * go to a BufferedLogger. Reads run on an executor: each one snapshots the file set under the
 * lock, joins the files into one ConcatInputStream and passes it to the caller's handler. close
 * flushes pending lines and then shuts the executor down; readLogs submissions after that are
 * rejected and only logged.
 */
package com.jalvatra.logging;

import java.io.InputStream;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;

import com.jalvatra.util.LogFacade;

public class FileLogStorage implements LogStorage {
	public static final LogFormat timestamp = new LogTimestamp();
	
	private SortedSet<LogFile> files;
	private BufferedLogger buffer;
	private ExecutorService executor;

	public synchronized InputStream openStream() throws LogStreamException {
		LogFile[] files = snapshotFiles();
		return new ConcatInputStream(files);
	}
	
	/**
	 * Copies the set to an array under the lock, so later changes to the set do not affect a
	 * stream being read.
	 */
	private synchronized LogFile[] snapshotFiles() {
		LogFile[] snapshot = new LogFile[files.size()];
		int index = 0;
		for(LogFile file : files) {
			snapshot[index++] = file;
		}
		return snapshot;
	}
	
	/**
	 * Not synchronized here; BufferedLogger.add takes its own lock.
	 */
	public void log(long time, int level, String tag, String message) {
		buffer.add(time, level, tag, message);
	}
	
	public synchronized void readLogs(final LogStreamHandler handler) {
		submitTask(new Runnable() {
			public void run() {
				try {
					InputStream stream = openStream();
					// Once onStream returns normally the handler owns the stream; it is closed
					// here only when the handler throws.
					try {
						handler.onStream(FileLogStorage.this, stream);
						
					} catch (Exception e) {
						LogFacade.warning("Uncaught error in log input stream handler: " + e);
						
						try { 
							stream.close(); 
						} catch(Exception closeException) { 
							LogFacade.warning("Could not close input stream"); 
						}
					}
				} catch(LogStreamException e) {
					LogFacade.error("Could not get input stream from write manager: " + e);
					handler.onError(FileLogStorage.this, e);
				}
			}
		});
	}
	
	public void close() {
		buffer.flush();
		shutdownExecutor();
	}
	
	public void flush() {
		buffer.flush();
	}
	
	private synchronized void submitTask(Runnable task) {
		try {
			 executor.submit(task);
		} catch (Exception e) {
			// Rejection after shutdown is swallowed, so readLogs then never calls the handler.
			LogFacade.warning("FileLogStorage submitted task rejected - executor shutdown: " + executor.isShutdown());
		}
	}
	
	private synchronized void shutdownExecutor() {
		try {
			executor.shutdown();
		} catch (Exception executorShutdownError) {
			LogFacade.warning("FileLogStorage executor shutdown error: " + executorShutdownError);
			executorShutdownError.printStackTrace();
		}
	}
}
