/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** One call to the web service, with its listeners and, once it ran, its answer. */
public class RESTRequest<T extends Resource> {

	private final Class<T> resourceClass;
	private final String url;
	private HTTPVerb verb;
	private final Resource body;
	private final List<SerializableHeader> headers = new ArrayList<SerializableHeader>();
	private Serializable extraParams;
	private RequestListeners listeners;
	private byte[] result;
	private Resource resource;

	public RESTRequest(Class<T> resourceClass, HTTPVerb verb, String url, Resource body) {
		this.resourceClass = resourceClass;
		this.verb = verb;
		this.url = url;
		this.body = body;
	}

	public Class<T> getResourceClass() {
		return resourceClass;
	}

	public String getUrl() {
		return url;
	}

	public HTTPVerb getVerb() {
		return verb;
	}

	public void setVerb(HTTPVerb verb) {
		this.verb = verb;
	}

	public Resource getBody() {
		return body;
	}

	public void addHeader(String name, String value) {
		headers.add(new SerializableHeader(name, value));
	}

	public List<SerializableHeader> getHeaders() {
		return headers;
	}

	public Serializable getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(Serializable extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * The listener classes are inner classes of activities, some private: they are created through
	 * their outer instance.
	 */
	public void setRequestListeners(Object outer, Class<? extends RequestListeners> listenersClass) {
		try {
			Constructor<? extends RequestListeners> constructor;
			RequestListeners created;
			try {
				constructor = listenersClass.getDeclaredConstructor(outer.getClass());
				constructor.setAccessible(true);
				created = constructor.newInstance(outer);
			} catch (NoSuchMethodException e) {
				constructor = listenersClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				created = constructor.newInstance();
			}
			created.mRequest = this;
			listeners = created;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + listenersClass, e);
		}
	}

	public RequestListeners getRequestListeners() {
		return listeners;
	}

	/** The body of the answer, readable as many times as needed; null before an answer. */
	public InputStream getResultStream() {
		return result == null ? null : new ByteArrayInputStream(result);
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

	/** The parsed answer, or what the fail behavior read from a failed one. */
	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
