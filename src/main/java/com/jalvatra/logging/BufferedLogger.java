/*
 * Collects log lines into a fixed-size batch and hands each full batch to a listener; flush also
 * hands over a partial batch.
 */
package com.jalvatra.logging;

public class BufferedLogger implements LogTarget {
	private LogBatchListener listener;
	private LogEntryBatch batch;
	private int batchSize;
	
	public synchronized void add(long time, int level, String tag, String message) {
		ensureBatch();
		batch.addEntry(time, level, tag, message);
		
		if(batch.isFull()) {
			flush();
		}
	}
	
	private void ensureBatch() {
		if(batch == null) {
			batch = LogEntryBatch.obtain(batchSize);
		}
	}
	
	
	/**
	 * Swaps the batch out under the lock, then calls the listener outside the lock, so add can
	 * start a new batch while the listener runs. Without a listener the taken batch is dropped.
	 */
	public void flush() {
		LogBatchListener targetListener = null;
		LogEntryBatch entryBatch = null;
		
		synchronized (this) {
			targetListener = listener;
			entryBatch = batch;
			batch = null;
		}
		
		if(targetListener != null && entryBatch != null) {
			targetListener.onBatch(this, entryBatch);
		}
	}

}
