/*
 * Marker interface for log formatting objects; it declares no methods.
 */
package com.jalvatra.logging;

public interface LogFormat {
	
}
