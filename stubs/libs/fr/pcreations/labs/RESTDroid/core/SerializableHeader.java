/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import java.io.Serializable;

/** One HTTP header of a request. */
public class SerializableHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public SerializableHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
