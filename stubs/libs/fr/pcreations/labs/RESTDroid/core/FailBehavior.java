/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

/** Runs when a request fails, before its failed listeners. */
public interface FailBehavior {

	/** status is the HTTP status, or -1 when no answer came; body may be null. */
	void onFail(RESTRequest<?> request, int status, byte[] body);
}
