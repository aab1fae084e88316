/*
 * Holds two shared Jackson ObjectMappers that are set up the same way except for whether null
 * properties are written, and every serialize and deserialize helper goes through them. A static
 * initializer builds both from the PropertyRegistry when the class loads, and
 * recreateObjectMappers rebuilds them so that later calls see changed properties. Serialization
 * picks a mapper by the doSerializeNullValues flag and omits nulls by default, while all
 * deserialization uses the null-omitting mapper. The helpers turn Jackson IOExceptions into
 * SerializerException, and the Object-typed deserialize overloads dispatch by runtime type to the
 * Reader, InputStream or String variant.
 */
package com.ixdaro.tech.serialization.jackson.internal;

import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Class that handles serialization to/from JSON using Jackson library. It mainly provides
 * the {@link #getObjectMapper()} static method, which returns an object mapper 
 * with customized behavior.
 */
public class JacksonSerializer {
	
    /**
     * Format template with two placeholders, the offending object and its class. The accepted
     * types are joined in when the class initializes, using Class.toString, which gives text such
     * as "class java.io.Reader".
     */
    private static final String INVALID_SOURCE_MSG =
            "The object %s has unknown type %s. Possible types are " +
            Reader.class + ", " +
            InputStream.class + " and " +
            String.class + ".";

	/**
	 * getObjectMapper reads these fields on each call, so a rebuild affects later calls, but a
	 * mapper a caller already holds keeps its old settings.
	 */
	protected static ObjectMapper doSerializeNullMapper;	
	protected static ObjectMapper doNotSerializeNullMapper;
	static {
		// Runs when the class loads, so both mappers exist before any static method here can run.
		recreateObjectMappers();
	}
	
	/**
	 * Private constructor to prevent the instantiation of this utility class.
	 */
	private JacksonSerializer() {
		/* This class is not meant to be instantiated. */
	}

	/**
	 * Creates an {@link ObjectMapper} with a given inclusion rule for the serialization.
	 *
	 * @param serializationInclusion the inclusion rule used when serializing
	 * @return the created {@link ObjectMapper}
	 */
	private static ObjectMapper createObjectMapper(final JsonInclude.Include serializationInclusion) {
		// Read each time a mapper is created, with 20_000_000 passed to the registry as the
		// fallback. It caps the length of a single JSON string value while parsing. Longer input
		// makes Jackson throw, and the deserialize helpers wrap that in SerializerException.
		final int maxStringLength = PropertyRegistry.getInteger(IxdaRoInternalProperty.MAX_JSON_STRING_LENGTH, 20_000_000);
		// Auto-close is off for both source and target, so the caller's streams and writers stay
		// open and the caller must close them. Reading is lenient: it accepts unquoted field
		// names, a backslash before any character, and NaN or Infinity. Beans with no properties
		// are written as {} instead of failing. Dates are written as text, not numeric timestamps,
		// and deserialized dates keep their own offset.
		final ObjectMapper objectMapper = new ObjectMapper(
						new JsonFactoryBuilder()
								.streamReadConstraints(StreamReadConstraints.builder()
								.maxStringLength(maxStringLength)
								.build())
							.build())
				.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
				.configure(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER.mappedFeature(), true)
				.configure(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature(), true)
				.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
				.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
				.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
				.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false)
			// allow nan as values for double fields
				.configure(JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature(), true);

		// NON_NULL drops properties whose value is null, while ALWAYS writes them as JSON null.
		// This is the only difference between the two mappers.
		objectMapper.setSerializationInclusion(serializationInclusion);
		// Each mapper gets its own module instance, so the exception serializer applies in both.
		objectMapper.registerModule(JacksonSerializer.createAtotiModule());

		return objectMapper;
	}

	/**
	 * This method can be used to recreate all the {@link ObjectMapper objects mappers} according
	 * to the {@link PropertyRegistry}.
	 */
	public static void recreateObjectMappers() {
		// The registry is read again here, so each call picks up the current string-length limit.
		JacksonSerializer.doNotSerializeNullMapper = JacksonSerializer.createObjectMapper(JsonInclude.Include.NON_NULL);
		JacksonSerializer.doSerializeNullMapper = JacksonSerializer.createObjectMapper(JsonInclude.Include.ALWAYS);
	}
	
	/**
	 * Get the standard {@link ObjectMapper} that does not serialize null values (Equivalent to getObjectMapper(false)).
	 * 
	 * @return the standard {@link ObjectMapper}.
	 */
	public static ObjectMapper getObjectMapper() {
		// false selects the mapper built with NON_NULL.
		return getObjectMapper(false);
	}
	
	/**
	 * Get the standard {@link ObjectMapper} depending on whether
	 * null values should be serialized or not.
	 * 
	 * @param doSerializeNullValues true if null values should be serialized.
	 * @return the standard {@link ObjectMapper}.
	 */
	public static ObjectMapper getObjectMapper(boolean doSerializeNullValues) {
		return doSerializeNullValues ?
				doSerializeNullMapper :
				doNotSerializeNullMapper;
	}

	/**
	 * Create a Jackson {@link com.fasterxml.jackson.databind.Module} to customize the (de)serialization process.
	 * @return the created Jackson {@link com.fasterxml.jackson.databind.Module}.
	 */
	public static com.fasterxml.jackson.databind.Module createAtotiModule() {

		// The package name serves only as the module's name.
		final Package currentPackage = JacksonSerializer.class.getPackage();
		final SimpleModule module = new SimpleModule(currentPackage.getName());

		// Serializes exceptions with the dedicated ExceptionSerializer.
		module.addSerializer(Exception.class, new ExceptionSerializer());

		return module;
	}

	// ===========================================================
	// Serialization methods
	// ===========================================================

	public static void serialize(final Object source, final Writer target, boolean doSerializeNullValues) throws SerializerException {
		try {
			// Jackson writes straight into target and leaves it open, because AUTO_CLOSE_TARGET is
			// off.
			getObjectMapper(doSerializeNullValues).writeValue(target, source);
		} catch (IOException ioe) {
			// Any IOException, including Jackson's processing errors for values it cannot write,
			// is wrapped. The message uses the source's toString.
			throw new SerializerException("Cannot serialize " + source, ioe);
		}
	}

	/**
	 * Overloads without the flag default to omitting null properties.
	 */
	public static void serialize(final Object source, final Writer target) throws SerializerException {
		serialize(source, target, false);
	}

	public static void serialize(final Object source, final OutputStream target, boolean doSerializeNullValues) throws SerializerException {
		try {
			getObjectMapper(doSerializeNullValues).writeValue(target, source);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot serialize " + source, ioe);
		}
	}

	public static void serialize(final Object source, final OutputStream target) throws SerializerException {
		serialize(source, target, false);
	}

	public static String serialize(final Object source, boolean doSerializeNullValues) throws SerializerException {
		// An in-memory writer, so nothing needs closing and no partial text escapes when writing
		// fails, since the exception is thrown before the return.
		final StringWriter sw = new StringWriter();
		try {
			getObjectMapper(doSerializeNullValues).writeValue(sw, source);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot serialize " + source, ioe);
		}
		return sw.toString();
	}

	public static String serialize(final Object source) throws SerializerException {
		// Omits nulls, so { "a": null } style properties do not appear in the returned text.
		return serialize(source, false);
	}

	// ===========================================================
	// Deserialization methods: allows the deserialization of object with only one type parameter.
	// ===========================================================

	public static <T> T deserialize(final Class<T> targetClass, final Reader source) throws SerializerException {
		try {
			// Always uses the null-omitting mapper. The inclusion setting only affects writing, so
			// both mappers read identically. The source is left open.
			return getObjectMapper().readValue(source, targetClass);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetClass, ioe);
		}
	}

	public static <T> T deserialize(final Class<T> targetClass, final InputStream source) throws SerializerException {
		try {
			return getObjectMapper().readValue(source, targetClass);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetClass, ioe);
		}
	}

	public static <T> T deserialize(final Class<T> targetClass, final String source) throws SerializerException {
		// Wrapping the text in a StringReader reuses the Reader path. On failure, the message
		// shows the reader object, not the text.
		return deserialize(targetClass, new StringReader(source));
	}

	public static <T> T deserialize(final Class<T> targetClass, final Object source) throws SerializerException {
		// The casts make the compiler pick the typed overloads instead of recursing into this one.
		// Reader and InputStream are unrelated classes, so the order of the checks does not
		// matter. A byte[] source, for example, reaches the exception branch.
		if (source instanceof Reader) {
			return deserialize(targetClass, (Reader) source);
		} else if (source instanceof InputStream) {
			return deserialize(targetClass, (InputStream) source);
		} else if (source instanceof String) {
			return deserialize(targetClass, (String) source);
		} else {
			// The exception has no cause and only describes the rejected object and its class.
			throw new SerializerException(String.format(INVALID_SOURCE_MSG, source, source.getClass()));
		}
	}

// ===========================================================
// Deserialization methods: allows the deserialization of objects with several type parameters.
// ===========================================================

	public static <T> T deserialize(final JavaType targetType, final Reader source) throws SerializerException {
		try {
			// A JavaType can describe parameterized targets such as a list of a given element
			// type, typically built through the mapper's TypeFactory.
			return getObjectMapper().readValue(source, targetType);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetType, ioe);
		}
	}

	public static <T> T deserialize(final JavaType targetType, final InputStream source) throws SerializerException {
		try {
			return getObjectMapper().readValue(source, targetType);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetType, ioe);
		}
	}

	public static <T> T deserialize(final JavaType targetType, final String source) throws SerializerException {
		// Same StringReader routing as the Class-based String overload.
		return deserialize(targetType, new StringReader(source));
	}

	public static <T> T deserialize(final JavaType targetType, final Object source) throws SerializerException  {
		if (source instanceof Reader) {
			return deserialize(targetType, (Reader) source);
		} else if (source instanceof InputStream) {
			return deserialize(targetType, (InputStream) source);
		} else if (source instanceof String) {
			return deserialize(targetType, (String) source);
		} else {
			// The same runtime-type dispatch as the Class-based variant, with the same message for
			// unsupported sources.
			throw new SerializerException(String.format(INVALID_SOURCE_MSG, source, source.getClass()));
		}
	}

// ===========================================================
// Deserialization methods: allows the deserialization of objects with several type parameters.
// ===========================================================

	public static <T> T deserialize(final TypeReference<T> targetType, final Reader source) throws SerializerException {
		try {
			// A TypeReference captures the full generic type through an anonymous subclass, for
			// example new TypeReference<List<String>>(){}, and its type parameter gives the return
			// type.
			return getObjectMapper().readValue(source, targetType);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetType, ioe);
		}
	}

	public static <T> T deserialize(final TypeReference<T> targetType, final InputStream source) throws SerializerException {
		try {
			return getObjectMapper().readValue(source, targetType);
		} catch (IOException ioe) {
			throw new SerializerException("Cannot deserialize " + source + " into " + targetType, ioe);
		}
	}

	public static <T> T deserialize(final TypeReference<T> targetType, final String source) throws SerializerException {
		// Text goes through the Reader overload above.
		return deserialize(targetType, new StringReader(source));
	}

	public static <T> T deserialize(final TypeReference<T> targetType, final Object source) throws SerializerException {
		if (source instanceof Reader) {
			return deserialize(targetType, (Reader) source);
		} else if (source instanceof InputStream) {
			return deserialize(targetType, (InputStream) source);
		} else if (source instanceof String) {
			return deserialize(targetType, (String) source);
		} else {
			// The same unsupported-source handling as the other Object-typed overloads.
			throw new SerializerException(String.format(INVALID_SOURCE_MSG, source, source.getClass()));
		}
	}
}
