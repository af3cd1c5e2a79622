/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.core;

import java.util.ArrayList;
import java.util.List;

/** The callbacks of a request, all called on the main thread. */
public abstract class RequestListeners {

	protected RESTRequest<? extends Resource> mRequest;

	private final List<OnStartedRequestListener> started = new ArrayList<OnStartedRequestListener>();
	private final List<OnSucceededRequestListener> succeeded = new ArrayList<OnSucceededRequestListener>();
	private final List<OnFailedRequestListener> failed = new ArrayList<OnFailedRequestListener>();
	private final List<OnFinishedRequestListener> finished = new ArrayList<OnFinishedRequestListener>();

	public interface OnStartedRequestListener {
		void onStartedRequest();
	}

	public interface OnSucceededRequestListener {
		void onSucceededRequest(int resultCode);
	}

	public interface OnFailedRequestListener {
		void onFailedRequest(int resultCode);
	}

	public interface OnFinishedRequestListener {
		void onFinishedRequest(int resultCode);
	}

	public void addOnStartedRequestListener(OnStartedRequestListener listener) {
		started.add(listener);
	}

	public void addOnSucceededRequestListener(OnSucceededRequestListener listener) {
		succeeded.add(listener);
	}

	public void addOnFailedRequestListener(OnFailedRequestListener listener) {
		failed.add(listener);
	}

	public void addOnFinishedRequestListener(OnFinishedRequestListener listener) {
		finished.add(listener);
	}

	void fireStarted() {
		for (OnStartedRequestListener l : started) {
			l.onStartedRequest();
		}
	}

	void fireSucceeded(int code) {
		for (OnSucceededRequestListener l : succeeded) {
			l.onSucceededRequest(code);
		}
	}

	void fireFailed(int code) {
		for (OnFailedRequestListener l : failed) {
			l.onFailedRequest(code);
		}
	}

	void fireFinished(int code) {
		for (OnFinishedRequestListener l : finished) {
			l.onFinishedRequest(code);
		}
	}
}
