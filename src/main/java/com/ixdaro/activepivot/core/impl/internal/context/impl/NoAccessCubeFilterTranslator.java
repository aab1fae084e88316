/*
 * Converts a NoAccessCubeFilter context value to and from one string using the Jackson serializer.
 * The inherited string translator holds the string and calls createInstance to read it and
 * getContent to write it. The key is the class's simple name. Both directions turn a
 * SerializerException into an IllegalArgumentException that keeps the original exception as its
 * cause.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.context.impl.StringContextValueTranslator;
import com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues.NoAccessCubeFilter;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

/** Serializer for {@link NoAccessCubeFilter} context value. */
public class NoAccessCubeFilterTranslator
		extends StringContextValueTranslator<NoAccessCubeFilter> {

	/** The key of the context value. */
	public static final String KEY = NoAccessCubeFilter.class.getSimpleName();

	@Override
	public Class<NoAccessCubeFilter> getContextInterface() {
		return NoAccessCubeFilter.class;
	}

	@Override
	public String key() {
		return KEY;
	}

	@Override
	protected NoAccessCubeFilter createInstance(String content) {
		try {
			// The whole content is parsed into one NoAccessCubeFilter, so malformed content ends
			// in the IllegalArgumentException below.
			return JacksonSerializer.deserialize(NoAccessCubeFilter.class, content);
		} catch (final SerializerException e) {
			throw new IllegalArgumentException(
					"Could not deserialize content into No Access Cube Filter",
					e);
		}
	}

	@Override
	protected String getContent(NoAccessCubeFilter instance) {
		try {
			return JacksonSerializer.serialize(instance);
		} catch (final SerializerException e) {
			throw new IllegalArgumentException("Could not serialize No Access Cube Filter", e);
		}
	}

}
