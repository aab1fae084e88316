package com.ixdaro.tech.serialization.jackson.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializes an exception as an object holding its type, the name of its class, and its message,
 * when it has one.
 */
public class ExceptionSerializer extends StdSerializer<Exception> {

	private static final long serialVersionUID = 60100L;

	public ExceptionSerializer() {
		super(Exception.class);
	}

	@Override
	public void serialize(final Exception value, final JsonGenerator gen, final SerializerProvider provider)
			throws IOException {
		gen.writeStartObject();
		// getName gives the binary name, so a nested class shows as Outer$Inner.
		gen.writeStringField("type", value.getClass().getName());
		// A null message leaves the field out instead of writing null. The cause and stack trace
		// are never written.
		if (value.getMessage() != null) {
			gen.writeStringField("message", value.getMessage());
		}
		gen.writeEndObject();
	}

}
