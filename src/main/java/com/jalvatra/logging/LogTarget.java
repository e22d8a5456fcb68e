/*
 * Marker interface for the source object passed to LogBatchListener.onBatch.
 */
package com.jalvatra.logging;

public interface LogTarget {

}
