/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

/** What stores a resource locally once it has been received. */
public interface Persistable<T extends Resource> {

	void updateOrCreate(T resource) throws Exception;

	<ID> T findById(ID resourceId) throws Exception;

	int deleteResource(T resource) throws Exception;

	int updateResource(T resource) throws Exception;
}
