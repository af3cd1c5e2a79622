/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import java.util.List;

/** A resource made of several resources, persisted element by element. */
public interface ResourcesList extends Resource {

	List<? extends ResourceRepresentation<?>> getResourcesList();

	void setResourcesList(List<? extends ResourceRepresentation<?>> list);

	boolean addInList(ResourceRepresentation<?> resourceRepresentation);
}
