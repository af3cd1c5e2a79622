/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import android.content.Context;

import fr.pcreations.labs.RESTDroid.exceptions.RESTDroidNotInitializedException;

import java.util.HashMap;
import java.util.Map;

/** Entry point: holds the context and one instance of each web service. */
public class RESTDroid {

	private static RESTDroid instance = null;

	private final Context context;
	private final Map<Class<?>, WebService> services = new HashMap<Class<?>, WebService>();

	private RESTDroid(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		instance = new RESTDroid(context);
	}

	public static RESTDroid getInstance() throws RESTDroidNotInitializedException {
		if (instance == null) {
			throw new RESTDroidNotInitializedException();
		}
		return instance;
	}

	/** Creates the service through its (Context) constructor on first use. */
	public synchronized WebService getWebService(Class<? extends WebService> serviceClass) {
		WebService service = services.get(serviceClass);
		if (service == null) {
			try {
				service = serviceClass.getConstructor(Context.class).newInstance(context);
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot create " + serviceClass, e);
			}
			services.put(serviceClass, service);
		}
		return service;
	}
}
