/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.pcreations.labs.RESTDroid.exceptions.ParsingException;

import java.io.InputStream;

/** Reads JSON into a class with Jackson, ignoring the properties the class lacks. */
public class SimpleJacksonParser {

	static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Class<?> type;

	public SimpleJacksonParser(Class<?> type) {
		this.type = type;
	}

	public Object parseToObject(InputStream content) throws ParsingException {
		try {
			return MAPPER.readValue(content, type);
		} catch (Exception e) {
			throw new ParsingException(e);
		}
	}
}
