/*
 * Stand-in for Google Play services analytics (not served by any registry). No analytics service
 * is rebuilt: what is sent is kept in memory and written to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** Reports each uncaught exception as a fatal one, then hands it on to the previous handler. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler previous;
	private ExceptionParser parser;

	/**
	 * The context is ignored in this stub; the Play services reporter uses it.
	 */
	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
		this.tracker = tracker;
		this.previous = previous;
	}

	public void setExceptionParser(ExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String description = parser != null ? parser.getDescription(thread.getName(), throwable) : throwable.toString();
		tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
