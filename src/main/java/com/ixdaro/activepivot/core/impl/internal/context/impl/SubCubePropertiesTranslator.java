/*
 * Converts sub-cube properties to and from a string context value. getContent writes the instance
 * with Java object serialization and Base64-encodes the bytes, and createInstance decodes and
 * reads them back. Checked I/O and class-loading failures are wrapped in InternalServiceException,
 * with the instance or content in the message.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.context.impl.StringContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class SubCubePropertiesTranslator extends StringContextValueTranslator<ISubCubeProperties> {

	public static final String KEY = "subcube";

	/**
	 * The filter accepts classes from com.ixdaro and java.util with their subpackages, plus
	 * java.lang, java.time and java.math. The trailing !* rejects every other class, so readObject
	 * fails with an IOException that createInstance wraps.
	 */
	private static final ObjectInputFilter SUBCUBE_FILTER =
			ObjectInputFilter.Config.createFilter("com.ixdaro.**;java.lang.*;java.util.**;java.time.*;java.math.*;!*");

	@Override
	public Class<ISubCubeProperties> getContextInterface() {
		return ISubCubeProperties.class;
	}

	@Override
	public String key() {
		return KEY;
	}

	@Override
	protected String getContent(final ISubCubeProperties instance) {
		try {
			return serialize(instance);
		} catch (final IOException e) {
			throw new InternalServiceException(
					"Cannot serialize the SubCube properties " + instance,
					e
			);
		}
	}

	@Override
	protected ISubCubeProperties createInstance(final String content) {
		try {
			return deserialize(content);
		} catch (final IOException | ClassNotFoundException e) {
			throw new InternalServiceException(
					"Cannot deserialize content into SubCube properties. Content: " + content,
					e
			);
		}
	}

	protected static String serialize(final ISubCubeProperties tree) throws IOException {
		try (
				final ByteArrayOutputStream s = new ByteArrayOutputStream();
				final ObjectOutput out = new ObjectOutputStream(s)
		) {
			out.writeObject(tree);
			return Base64.getEncoder().encodeToString(s.toByteArray());
		}
	}

	protected static ISubCubeProperties deserialize(final String content)
			throws IOException, ClassNotFoundException
	{
		try (
				final ByteArrayInputStream s = new ByteArrayInputStream(
						Base64.getDecoder().decode(content)
				);
				final ObjectInputStream out = new ObjectInputStream(s)
		) {
			// The filter has to be set before the first readObject call.
			out.setObjectInputFilter(SUBCUBE_FILTER);
			final Object result = out.readObject();
			// If the stream holds another allowed type, the cast throws ClassCastException, which
			// createInstance does not wrap.
			return (ISubCubeProperties) result;
		}
	}
}
