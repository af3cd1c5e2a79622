/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests with HttpURLConnection on a background thread and calls their listeners on the
 * main thread: started; then, on a 2xx answer, the body is parsed and persisted by the registered
 * module before succeeded; otherwise the fail behavior runs before failed; finished comes last.
 */
public abstract class WebService {

	private static final String TAG = "WebService";
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Module module;
	private FailBehavior failBehavior;

	/** The context is the one RESTDroid.init was given; this stand-in needs nothing from it. */
	public WebService(Context context) {
	}

	public void setDefaultFailBehavior(Class<? extends FailBehavior> behaviorClass) {
		try {
			failBehavior = behaviorClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + behaviorClass, e);
		}
	}

	public void registerModule(Module module) {
		this.module = module;
	}

	/** expiration is how long an answer may be reused; this stand-in always asks again. */
	public <T extends Resource> RESTRequest<T> get(Class<T> resourceClass, String uri, long expiration) {
		return new RESTRequest<T>(resourceClass, HTTPVerb.GET, uri, null);
	}

	public <T extends Resource> RESTRequest<T> post(Class<T> resourceClass, String uri, Resource body) {
		return new RESTRequest<T>(resourceClass, HTTPVerb.POST, uri, body);
	}

	public void executeRequest(final RESTRequest<? extends Resource> request) {
		final RequestListeners listeners = request.getRequestListeners();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listeners != null) {
					listeners.fireStarted();
				}
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				byte[] body = null;
				boolean success = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
					for (SerializableHeader header : request.getHeaders()) {
						if (header.getValue() != null) {
							connection.addRequestProperty(header.getName(), header.getValue());
						}
					}
					if (request.getVerb() == HTTPVerb.POST) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						byte[] payload = request.getBody() == null ? new byte[0] : module.serialize(request.getBody());
						OutputStream out = connection.getOutputStream();
						out.write(payload);
						out.close();
					}
					status = connection.getResponseCode();
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					body = in == null ? null : readAll(in);
					connection.disconnect();
					request.setResult(body);
					if (status >= 200 && status < 300) {
						request.setResource(module.parseAndPersist(request.getResourceClass(), body, postedResource(request)));
						success = true;
					}
				} catch (Exception e) {
					Log.w(TAG, "Request failed: " + request.getUrl(), e);
				}
				if (!success && failBehavior != null) {
					failBehavior.onFail(request, status, body);
				}
				final int code = status;
				final boolean succeeded = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listeners == null) {
							return;
						}
						if (succeeded) {
							listeners.fireSucceeded(code);
						} else {
							listeners.fireFailed(code);
						}
						listeners.fireFinished(code);
					}
				});
			}
		});
	}

	/** What a request sent: its body, or the resource of the answer's class that the body wraps. */
	private static Resource postedResource(RESTRequest<?> request) throws IllegalAccessException {
		Resource body = request.getBody();
		if (body == null || request.getResourceClass().isInstance(body)) {
			return body;
		}
		for (Field field : body.getClass().getDeclaredFields()) {
			if (request.getResourceClass().isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				return (Resource) field.get(body);
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}
}
