/*
 * Turns a Date into a JSON string through the application-wide formatter, so serialized dates use
 * the same format the date setters parse back.
 */
package com.ixrivan.library.qevlar;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Writes dates in the application date format, the one the date setters parse back.
 */
public class ISO8601Serializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date date, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeString(QEVLARApplication.getDateFormater().format(date));
	}
}
