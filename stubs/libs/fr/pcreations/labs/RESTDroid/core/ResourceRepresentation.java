/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import java.io.Serializable;

/** A single resource with an id and the state of its last request. */
public interface ResourceRepresentation<ID> extends Resource, Serializable {

	ID getId();

	void setId(ID id);

	int getState();

	void setState(int state);

	int getResultCode();

	void setResultCode(int resultCode);

	boolean getTransactingFlag();

	void setTransactingFlag(boolean transactingFlag);
}
