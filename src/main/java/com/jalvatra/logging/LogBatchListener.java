/*
 * Receives each batch a log target hands over, together with that target.
 */
package com.jalvatra.logging;

public interface LogBatchListener {
	void onBatch(LogTarget source, LogEntryBatch entryBatch);
}
