package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.format.impl.AVectorParser;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Generic Parser interface, defining a parsing method.
 *
 * @param <T> the Java Class of the object returned by this Parser.
 *
 */
public interface IParser<T> extends IPluginValue {

	/** String value type */
	public static final String STRING = "string";
	/** Integer value type */
	public static final String INT = "int";
	/** Short value type */
	public static final String SHORT = "short";
	/** Long value type */
	public static final String LONG = "long";
	/** Double value type */
	public static final String DOUBLE = "double";
	/** Float value type */
	public static final String FLOAT = "float";

	/** Boolean value type */
	public static final String BOOLEAN = "boolean";

	/** Date type */
	public static final String DATE = Date.class.getSimpleName();
	/** Default parsing pattern for Date type */
	public static final String DATE_DEFAULT_PATTERN = "yyyyMMdd";

	/** OLD fastLocalDate */
	public static final String FAST_LOCAL_DATE = "fastLocalDate";
	/** OLD fastLocalDate parsing pattern */
	public static final String FAST_LOCAL_DATE_DEFAULT_PATTERN = "yyyy-MM-dd";

	/** LocalDate type */
	public static final String LOCAL_DATE = LocalDate.class.getSimpleName();
	/** Default parsing pattern for LocalDate type */
	public static final String LOCAL_DATE_DEFAULT_PATTERN = "yyyy-MM-dd";

	/** LocalTime type */
	public static final String LOCAL_TIME = LocalTime.class.getSimpleName();
	/** Default parsing pattern for LocalTime type */
	public static final String LOCAL_TIME_DEFAULT_PATTERN = "HH:mm[:ss][.SSS]";

	/** LocalDateTime type */
	public static final String LOCAL_DATE_TIME = LocalDateTime.class.getSimpleName();
	/** Default parsing pattern for LocalDateTime type */
	public static final String LOCAL_DATE_TIME_DEFAULT_PATTERN =
			"yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]";

	/** ZonedDateTime type */
	public static final String ZONED_DATE_TIME = ZonedDateTime.class.getSimpleName();
	/** Default parsing pattern for ZonedDateTime type */
	public static final String ZONED_DATE_TIME_DEFAULT_PATTERN =
			"yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']";

	/** Instant type */
	public static final String INSTANT = Instant.class.getSimpleName();
	/** Default parsing pattern for Instant type */
	public static final String INSTANT_DEFAULT_PATTERN = "yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]]['Z']";

	/** Vector double type */
	public static final String DOUBLE_VECTOR = "double[]";
	/** Vector float type */
	public static final String FLOAT_VECTOR = "float[]";
	/** Vector int type */
	public static final String INT_VECTOR = "int[]";
	/** Generic vector type */
	public static final String VECTOR = "vector";
	/** Vector long type */
	public static final String LONG_VECTOR = "long[]";
	/** Vector string type */
	public static final String STRING_VECTOR = "string[]";
	/** Vector boolean type */
	public static final String BOOLEAN_VECTOR = "boolean[]";

	/**
	 * Default default delimiter for vectors. Value: {@value}.
	 * <p>
	 * Used when no delimiter is configured through the {@link PropertyRegistry}.
	 */
	public static final char DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE = ';';

	/**
	 * Tries to parse a value based on the string representation
	 *
	 * @param valueToParse the string representation of <code>T</code>
	 * @return a <code>T</code> instance
	 * @throws NumberFormatException If the Parser can parse number value it is possible to throw
	 *                               {@link NumberFormatException}
	 */
	T parse(CharSequence valueToParse) throws NumberFormatException;

	/**
	 * Create a parser using its plugin key. Convenience named constructor.
	 *
	 * @param pluginKey Name of the parser to create (see the ones in {@link IParser interface}
	 *                  above)
	 * @param <U>       the field type.
	 * @return the parser corresponding to the given name.
	 * @see #createPluginKey(String, String) build a plugin key given a type and a pattern
	 * @see #createPluginKeyForVector(String, Integer, Character)
	 */
	@Nullable
	static <U> IParser<U> create(final String pluginKey) {
		// Looks the key up in the registry's IParser plugin at each call. The result may be null,
		// as the method's annotation allows.
		final IPlugin<IParser<?>> parserPlugin = Registry.getPlugin(IParser.class);
		// The cast is unchecked. A key whose parser yields a type other than U fails only later,
		// with a ClassCastException where the value is used.
		@SuppressWarnings("unchecked")
		final IParser<U> parser = (IParser<U>) parserPlugin.valueOf(pluginKey);
		return parser;
	}

	/**
	 * Create a plugin key from the type of an {@link IParser} and (if relevant) a pattern.
	 * <p>
	 * The resulting pluginKey is built so that it can be directly passed to {@link #create(String)} to get the parser
	 * ready.
	 * <p>
	 * When using this method to create a key for vector parsers, please consider using
	 * {@link #createPluginKeyForVector(String, Integer, Character)} instead.
	 *
	 * @param type    the name of the type (see the ones in {@link IParser interface} above). If {@link #VECTOR}
	 *                (generic), this method must be used rather than
	 *                {@link #createPluginKeyForVector(String, Integer, Character)}.
	 * @param pattern The parse pattern to use for the parser creation, can be {@code null}.
	 * @return the key to be used with {@link #create(String)}.
	 * @see #createPluginKeyForVector(String, Integer, Character)
	 * @see #create(String)
	 */
	static String createPluginKey(final String type, @Nullable final String pattern) {
		// Shares key building with IFormatter, so one type and pattern give the same key form for
		// parsers and formatters.
		return VariableExtendedPlugin.createVariablePluginKey(type, pattern);
	}

	/**
	 * Just like {@link #createPluginKey(String, String)} but for vector types, with an optional vector size and
	 * delimiter. The {@code []} suffix of the type is removed before building the key.
	 * <p>
	 * The generic {@link #VECTOR} type is rejected with an {@link IllegalArgumentException}.
	 *
	 * @param type       the vector type for which to build a key (see {@link #createPluginKey(String, String)} for more
	 *                   details)
	 * @param vectorSize optional parameter to set the vector size. Can be {@code null}.
	 * @param delimiter  optional parameter to set the vector delimiter. Can be {@code null}.
	 * @return the plugin key corresponding to the vector parser, ready to be used with {@link #create(String)}
	 * @see #createPluginKey(String, String)
	 * @see #create(String)
	 */
	static String createPluginKeyForVector(
			final String type,
			@Nullable final Integer vectorSize,
			@Nullable final Character delimiter) {
		// The generic type has no brackets to strip and must go through createPluginKey instead.
		if (type.equals(VECTOR)) {
			throw new IllegalArgumentException("Use createPluginKey for the generic vector parser");
		}
		// Only the brackets are stripped. For example, "double[]" becomes "double" before the size
		// and delimiter are added to the key.
		return AVectorParser.buildKey(type.replace("[]", ""), vectorSize, delimiter);
	}

	/**
	 * Method to read the default delimiter property that is set from the {@link PropertyRegistry}. Returns the first
	 * character of {@link IxdaRoProperty#VECTOR_PARSER_DELIMITER_PROPERTY} if it is set and not empty, or
	 * {@link #DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE} otherwise.
	 *
	 * @return a value to use as default vector delimiter.
	 * @see PropertyRegistry
	 */
	static char getVectorDefaultDelimiter() {
		// A missing property reads as the empty string, which the next check treats exactly like
		// an unset value.
		final String prop = PropertyRegistry.getString(IxdaRoProperty.VECTOR_PARSER_DELIMITER_PROPERTY, "");
		// Falls back to ';' when the property is absent or empty.
		if (prop.isEmpty()) {
			return DEFAULT_VECTOR_DELIMITER_DEFAULT_VALUE;
		}
		// Only the first character counts. A setting of ",;" gives ','.
		return prop.charAt(0);
	}
}
