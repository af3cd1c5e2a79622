/*
 * Stand-in for Google Play services analytics (not served by any registry). No analytics service
 * is rebuilt: what is sent is kept in memory and written to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/** Describes an exception by its root cause and the first stack frame in the given packages. */
public class StandardExceptionParser implements ExceptionParser {

	private final Collection<String> packages;

	public StandardExceptionParser(Context context, Collection<String> packages) {
		// Ignores the context; the Play services parser also matches frames in the app's own
		// package.
		this.packages = packages;
	}

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		StackTraceElement where = null;
		for (StackTraceElement element : cause.getStackTrace()) {
			for (String prefix : packages) {
				if (where == null && element.getClassName().startsWith(prefix)) {
					where = element;
				}
			}
		}
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		if (where != null) {
			description.append(" (@").append(where.getClassName()).append(':')
					.append(where.getMethodName()).append(':').append(where.getLineNumber()).append(')');
		}
		return description.append(" {").append(threadName).append('}').toString();
	}
}
