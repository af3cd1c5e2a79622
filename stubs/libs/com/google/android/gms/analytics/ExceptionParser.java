/*
 * Stand-in for Google Play services analytics (not served by any registry). No analytics service
 * is rebuilt: what is sent is kept in memory and written to the log.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable throwable);
}
