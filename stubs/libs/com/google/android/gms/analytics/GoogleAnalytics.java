/*
 * Stand-in for Google Play services analytics (not served by any registry). No analytics service
 * is rebuilt: what is sent is kept in memory and written to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance = null;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** configResId names the tracker's settings (an xml resource). */
	public Tracker newTracker(int configResId) {
		// Ignores configResId, whose settings Play services applies to the tracker.
		return new Tracker();
	}
}
