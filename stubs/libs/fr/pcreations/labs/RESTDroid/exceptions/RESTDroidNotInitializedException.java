/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.exceptions;

public class RESTDroidNotInitializedException extends Exception {

	private static final long serialVersionUID = 1L;

	public RESTDroidNotInitializedException() {
		super("RESTDroid.init(Context) has not been called");
	}
}
