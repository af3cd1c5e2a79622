/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

/** Turns resources into request bodies and response bodies into stored resources. */
public interface Module {

	byte[] serialize(Resource resource) throws Exception;

	/**
	 * Parses a response body into the given class and persists what it holds. The answer to a POST
	 * is applied onto the resource that was posted (null for other requests).
	 */
	Resource parseAndPersist(Class<? extends Resource> resourceClass, byte[] body, Resource posted) throws Exception;
}
