package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the parsers of vectors: the text is cut at each delimiter and each element is parsed into
 * the vector by the subclass.
 *
 * <p>The key of a parser is its prefix followed by its size and delimiter between brackets, each
 * left out when it has its default value: {@code double[]} (any size, default delimiter), {@code
 * double[3]}, {@code double[,|]} and {@code double[3,|]}.
 *
 * @param <T> the type of the vectors
 */
public abstract class AVectorParser<T> extends PluginValue implements IVariableParser<T> {

	private static final long serialVersionUID = 60200L;

	/** The size of the vectors whose number of elements is not fixed. */
	public static final Integer VARIABLE_LENGTH = null;

	/** The parser of the elements of a vector when none is given. */
	protected static final IParser<?> DEFAULT_PARSER = new StringParser();

	/** The prefix of the key of this parser, the type of its elements. */
	protected final String prefix;

	/** The number of elements of the parsed vectors, {@link #VARIABLE_LENGTH} for any number. */
	protected final Integer vectorSize;

	/** The delimiter of the elements. */
	protected final char delimiter;

	/**
	 * Constructor.
	 *
	 * @param prefix the prefix of the key of this parser
	 * @param vectorSize the number of elements of the parsed vectors, {@link #VARIABLE_LENGTH} for any
	 * @param delimiter the delimiter of the elements
	 */
	protected AVectorParser(final String prefix, final Integer vectorSize, final char delimiter) {
		this.prefix = prefix;
		this.vectorSize = vectorSize;
		this.delimiter = delimiter;
	}

	/**
	 * Builds the key of a vector parser.
	 *
	 * @param type the prefix of the key, the type of the elements
	 * @param vectorSize the number of elements, {@code null} for any
	 * @param delimiter the delimiter, {@code null} for the default one
	 * @return the key
	 */
	public static String buildKey(final String type, final Integer vectorSize, final Character delimiter) {
		// A null delimiter and the default one build the same key, so neither shows in it.
		final boolean defaultDelimiter =
				delimiter == null || delimiter == IParser.getVectorDefaultDelimiter();
		// A size of 0 is kept: it gives double[0], which differs from double[].
		final String size = vectorSize == null ? "" : vectorSize.toString();
		return type + '[' + size + (defaultDelimiter ? "" : "," + delimiter) + ']';
	}

	/**
	 * Builds the key of a parser of this type.
	 *
	 * @param vectorSize the number of elements, {@code null} for any
	 * @param delimiter the delimiter, {@code null} for the default one
	 * @return the key
	 */
	protected String buildKey(final Integer vectorSize, final Character delimiter) {
		return buildKey(this.prefix, vectorSize, delimiter);
	}

	@Override
	public String key() {
		return buildKey(this.vectorSize, this.delimiter);
	}

	@Override
	public T parse(final CharSequence valueToParse) {
		final int length = valueToParse.length();
		// Empty text has no elements. Otherwise there is one more element than delimiters, so with
		// ',' the text "1,,2" counts 3, with an empty middle element.
		int count = length == 0 ? 0 : 1;
		for (int i = 0; i < length; i++) {
			if (valueToParse.charAt(i) == this.delimiter) {
				count++;
			}
		}
		// A fixed size must match exactly; empty text passes only for size 0 or a variable size.
		if (this.vectorSize != null && count != this.vectorSize) {
			throw new IxdaRoParsingException(
					MessageUtil.formMessage(
							"Parsing error: the vector \"{0}\" has {1} elements instead of {2}.",
							valueToParse,
							count,
							this.vectorSize),
					IxdaRoParsingException.ParsingExceptionType.VECTOR_SIZE,
					this.prefix);
		}
		final T vector = newVector(count);
		// One window over the text, moved from element to element.
		final SubSequence element = new SubSequence(valueToParse);
		int index = 0;
		for (int i = 0; i < length; i++) {
			if (valueToParse.charAt(i) == this.delimiter) {
				// The window runs from from to to, with the end excluded. to is set before
				// filling, and from moves past the delimiter after.
				element.to = i;
				fillVector(vector, index++, element);
				element.from = i + 1;
			}
		}
		// The last element is whatever follows the final delimiter, so a trailing delimiter gives
		// an empty last element.
		if (count > 0) {
			element.to = length;
			fillVector(vector, index, element);
		}
		return vector;
	}

	/**
	 * Creates the parser of another size or delimiter, from a key of this type.
	 *
	 * <p>The parser is built by the public constructor of this class taking the size and the
	 * delimiter; a class without one parses no key.
	 */
	@Override
	public IVariablePluginValue parseKey(final String key) {
		if (key == null) {
			return null;
		}
		// The prefix is quoted so regex characters in it match literally. Case is ignored, so
		// DOUBLE[3] matches prefix double. Any single character except a line terminator can be
		// the delimiter.
		final Matcher matcher =
				Pattern.compile(Pattern.quote(this.prefix) + "\\[(\\d*)(?:,(.))?]", Pattern.CASE_INSENSITIVE)
						.matcher(key);
		if (!matcher.matches()) {
			return null;
		}
		// Integer.valueOf throws NumberFormatException for digits beyond the int range, such as
		// 3000000000.
		final Integer size = matcher.group(1).isEmpty() ? VARIABLE_LENGTH : Integer.valueOf(matcher.group(1));
		final char newDelimiter =
				matcher.group(2) == null ? IParser.getVectorDefaultDelimiter() : matcher.group(2).charAt(0);
		// Only public constructors are seen, in no specified order, so the first one taking
		// Integer and char or Character is used.
		for (final Constructor<?> constructor : getClass().getConstructors()) {
			final Class<?>[] types = constructor.getParameterTypes();
			if (types.length == 2
					&& types[0] == Integer.class
					&& (types[1] == char.class || types[1] == Character.class)) {
				try {
					return (IVariablePluginValue) constructor.newInstance(size, newDelimiter);
				} catch (final ReflectiveOperationException e) {
					// Exceptions thrown by the constructor itself also land here, wrapped in an
					// InvocationTargetException.
					throw new IllegalStateException("Cannot create the vector parser of key " + key, e);
				}
			}
		}
		return null;
	}

	/**
	 * Parses an element of a vector into it.
	 *
	 * @param vector the vector
	 * @param index the index of the element
	 * @param sequence the text of the element
	 */
	protected abstract void fillVector(T vector, int index, CharSequence sequence);

	/**
	 * Creates a vector.
	 *
	 * @param vectorSize the number of elements
	 * @return the vector
	 */
	protected abstract T newVector(int vectorSize);

	@Override
	public boolean equals(final Object obj) {
		// Parsers of the same class with the same key are equal even if their other fields differ.
		return obj != null && obj.getClass() == getClass() && key().equals(((AVectorParser<?>) obj).key());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), key());
	}
}
