/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule;

import com.ixrivan.library.qevlar.entities.ErrorPackage;

import fr.pcreations.labs.RESTDroid.core.FailBehavior;
import fr.pcreations.labs.RESTDroid.core.RESTRequest;

/** Reads the error body of a failed request, so handleResponseError can show its message. */
public class QEVLARFailBehavior implements FailBehavior {

	@Override
	public void onFail(RESTRequest<?> request, int status, byte[] body) {
		ErrorPackage error = null;
		if (body != null) {
			try {
				error = SimpleJacksonParser.MAPPER.readValue(body, ErrorPackage.class);
			} catch (Exception e) {
				// not an error body: handleResponseError shows its default text
			}
		}
		request.setResource(error);
	}
}
