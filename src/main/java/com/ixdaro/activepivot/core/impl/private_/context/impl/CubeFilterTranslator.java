package com.ixdaro.activepivot.core.impl.private_.context.impl;

import com.ixdaro.activepivot.core.impl.api.context.impl.StringContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * {@link AContextValueTranslator} to handle the cubeFilter context value.
 * <ul>
 * <li>Type: <code>String</code></li>
 * </ul>
 *
 */
public class CubeFilterTranslator extends StringContextValueTranslator<ICubeFilter> {
	/**
	 * Key for the cubeFilter property.
	 */
	public static final String KEY = "cubeFilter";

	@Override
	public Class<ICubeFilter> getContextInterface() {
		return ICubeFilter.class;
	}

	@Override
	public String key() {
		return CubeFilterTranslator.KEY;
	}

	/**
	 * Any IOException is rethrown unchecked as InternalServiceException carrying the filter.
	 */
	@Override
	protected String getContent(ICubeFilter instance) {
		try {
			return serialize(instance);
		} catch (IOException e) {
			throw new InternalServiceException("Cannot serialize the CubeFilter " + instance, e);
		}
	}

	@Override
	protected ICubeFilter createInstance(String content) {
		try {
			return deserialize(content);
		} catch (IOException | ClassNotFoundException e) {
			throw new InternalServiceException("Cannot deserialize content into a CubeFilter. Content: " + content, e);
		}
	}

	/**
	 * Serializes a cube filter in base64
	 * 
	 * @param filter the filter to serialize
	 * @return the String
	 * @throws IOException if serialization fails
	 */
	protected static String serialize(ICubeFilter filter) throws IOException {
		try (ByteArrayOutputStream s = new ByteArrayOutputStream(); ObjectOutput out = new ObjectOutputStream(s);) {
			out.writeObject(filter);
			return Base64.getEncoder().encodeToString(s.toByteArray());
		}
	}

	/**
	 * Deserializes the string into a cube filter
	 * 
	 * @param content the string cube filter
	 * @return the cube filter
	 * @throws IOException            if the string is not valid
	 * @throws ClassNotFoundException if the class of the serialized object cannot be found
	 */
	protected static ICubeFilter deserialize(String content) throws IOException, ClassNotFoundException {
		// Malformed base64 makes decode throw IllegalArgumentException, which createInstance does
		// not catch.
		try (ByteArrayInputStream s = new ByteArrayInputStream(Base64.getDecoder().decode(content));
				ObjectInput out = new ObjectInputStream(s) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Called for every class descriptor in the stream, so an object nested in
						// the filter is rejected too if its class is not allowed; the
						// InvalidClassException is wrapped by createInstance.
						if (!isAllowedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in a serialized cube filter");
						}
						return super.resolveClass(desc);
					}
				};) {
			Object result = out.readObject();
			// A stream holding another allowed type fails this cast with ClassCastException, which
			// createInstance does not catch.
			return (ICubeFilter) result;
		}
	}

	private static boolean isAllowedClass(String name) {
		// Names starting with "[" are array descriptors in Class.getName form; other classes must
		// be in the java. or com.ixdaro. packages.
		return name.startsWith("[") || name.startsWith("java.") || name.startsWith("com.ixdaro.");
	}

}
