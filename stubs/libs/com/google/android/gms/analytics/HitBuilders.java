/*
 * Stand-in for Google Play services analytics (not served by any registry). No analytics service
 * is rebuilt: what is sent is kept in memory and written to the log.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * Unlike Google Analytics, whose HitBuilder offers a public set and custom-dimension methods,
	 * this stub only takes the keys its subclasses put.
	 */
	protected static class HitBuilder<T extends HitBuilder<T>> {

		protected final Map<String, String> hit = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		protected T put(String key, String value) {
			hit.put(key, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

		public ScreenViewBuilder() {
			put("&t", "screenview");
		}

		public ScreenViewBuilder setNewSession() {
			return put("&sc", "start");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder(String category, String action) {
			put("&t", "event");
			put("&ec", category);
			put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return put("&el", label);
		}

		public EventBuilder setValue(long value) {
			return put("&ev", Long.toString(value));
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

		public ExceptionBuilder() {
			put("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return put("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return put("&exf", fatal ? "1" : "0");
		}
	}
}
