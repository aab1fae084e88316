package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Parses a sequence of objects separated by a given separator that have their own type to vector of
 * objects.
 *
 * This does not enforce every objects to have the same type, but will parse a sequence of different
 * objects.
 */
public class ObjectVectorParser extends AVectorParser<Object[]> {

	/** Accepted type for the values of the vector. */
	protected final IParser<?> type;

	/**
	 * Builds registry key with the given type and vector length.
	 *
	 * @param type type of the vector
	 * @param vectorSize length of the vector
	 * @param delimiter delimiter of the vector
	 * @return registry key
	 */
	protected String buildKey(
			final IParser<?> type,
			final Integer vectorSize,
			final Character delimiter) {
		// With no element type, key building is delegated to the inherited two-argument overload.
		if (type == null) {
			return buildKey(vectorSize, delimiter);
		}
		if (vectorSize == null) {
			// A semicolon delimiter is left out of the key, being the default, so equal parsers
			// yield equal keys.
			if (delimiter == null || delimiter.equals(';')) {
				return "vector[" + type.key() + ']';
			}
			// The empty field between the two commas stands for a variable length, for example
			// "vector[int,,|]".
			return "vector[" + type.key() + ",," + delimiter + ']';
		}
		if (delimiter == null || delimiter.equals(';')) {
			return "vector[" + type.key() + ',' + vectorSize + ']';
		}
		return "vector[" + type.key() + ',' + vectorSize + ',' + delimiter + ']';
	}

	/**
	 * Creates a new instance of {@link ObjectVectorParser}.
	 *
	 * @param type type to use to parse elements in the sequence
	 * @param vectorSize {@code null} if the sequence has no fixed size
	 * @param delimiter delimiter of the string
	 */
	public ObjectVectorParser(
			final IParser<?> type,
			final Integer vectorSize,
			final char delimiter) {
		super("vector", vectorSize, delimiter);
		this.type = type;
	}

	/**
	 * Creates a new instance of {@link ObjectVectorParser} with preset type, default vector size and
	 * default separator.
	 */
	public ObjectVectorParser() {
		// Variable length with a semicolon delimiter matches the default that buildKey omits.
		this(DEFAULT_PARSER, VARIABLE_LENGTH, ';');
	}

	/**
	 * Fill the appropriate index of the array with the value represented by the charactersequence.
	 *
	 * @param vector array
	 * @param i index the value will be inserted at
	 * @param s string which will be parsed as the inserting value
	 * @throws IxdaRoParsingException in case of format exception
	 */
	@Override
	protected void fillVector(final Object[] vector, final int i, final CharSequence s) {
		Object val;
		try {
			// Any failure of the element parser, checked or not, is wrapped with the failing text.
			val = this.type.parse(s);
		} catch (final Exception exception) {
			throw new IxdaRoParsingException(
					"Failure while parsing " + s + " to " + this.prefix,
					exception,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					this.prefix);
		}
		vector[i] = val;
	}

	@Override
	public String description() {
		return "vector field parser";
	}

	@Override
	public String key() {
		return buildKey(this.type, this.vectorSize, this.delimiter);
	}

	public IVariableParser<Object[]> newInstance(
			final IParser<?> type,
			final Integer vectorSize,
			final char delimiter) {
		return new ObjectVectorParser(type, vectorSize, delimiter);
	}

	@Override
	public @Nullable IVariableParser<Object[]> parseKey(final String s) {
		if (s == null) {
			return null;
		}
		// on capture ce qu'il y a entre les []
		final Pattern p = Pattern.compile("vector\\[(.*)]", Pattern.CASE_INSENSITIVE);
		final Matcher match = p.matcher(s);
		if (match.matches()) {
			final String inside = match.group(1);
			// A "]" inside the group means the element type is itself a bracketed key.
			if (inside.contains("]")) {
				return parseKeyWithComplexType(inside);
			} else {
				return parseKeyWithSimpleType(inside);
			}
		}
		return null;
	}

	/**
	 * Splits the content of a key whose element type is itself a bracketed key, e.g. "vector[int],3,|"
	 * is split into the type "vector[int]", the length "3" and the delimiter "|".
	 *
	 * @param inside content between the outer brackets of the key
	 * @return the corresponding parser
	 */
	private IVariableParser<Object[]> parseKeyWithComplexType(final String inside) {
		// The type ends at the last "]"
		final String parsedType = inside.substring(0, inside.lastIndexOf("]") + 1);

		// The length comes first after the type:
		String vectorLength = null;
		// Then is the delimiter :
		String delimiter = null;
		// The we split with "," to get vectorSize and delimiter:
		final String[] array = inside.substring(inside.lastIndexOf("]") + 1).split(",");
		switch (array.length) {
			case 1: // lonely type
				break;
			case 2: // vector size present, delimiter not set
				vectorLength = array[1];
				break;
			case 3: // type, vector size, delimiter all set
				vectorLength = array[1];
				delimiter = array[2];
				break;
			default:
				// A length without a delimiter still yields two elements, so only more than three
				// parts reach this case.
				throw new IxdaRoRuntimeException(
						"Too many arguments, the vector parser format can have at most 2 optional arguments (length and delimiter) but received "
								+ inside);
		}

		return createParser(parsedType, vectorLength, delimiter);
	}

	private IVariableParser<Object[]> parseKeyWithSimpleType(final String inside) {
		// Only one level of type:
		// the type :
		final String parsedType;
		// vectorSize if defined:
		String vectorLength = null;
		// The delimiter if defined:
		String delimiter = null;
		// String.split() will do the trick like in the case for a complex object:
		final String[] array = inside.split(",");
		switch (array.length) {
			case 1: // lonely type
				parsedType = array[0];
				break;
			case 2: // vector size present, delimiter not set
				parsedType = array[0];
				vectorLength = array[1];
				break;
			case 3: // type, vector size, delimiter all set
				parsedType = array[0];
				vectorLength = array[1];
				delimiter = array[2];
				break;
			default:
				throw new IxdaRoRuntimeException(
						"Too many arguments, the vector parser format can have at most 2 optional arguments (length and delimiter) but received "
								+ inside);
		}
		return createParser(parsedType, vectorLength, delimiter);
	}

	private IVariableParser<Object[]> createParser(
			final String parsedType,
			final String vectorLength,
			final String delimiter) {
		final IParser<?> parserType;
		if (parsedType == null || parsedType.isEmpty()) {
			// An empty element type defaults to the "string" parser.
			parserType = Registry.getPluginValue(IParser.class, "string");
		} else {
			parserType = Registry.getPluginValue(IParser.class, parsedType);
		}
		return newInstance(
				parserType,
				vectorLength == null || vectorLength.isEmpty()
						? null
						: Integer.parseInt(vectorLength),
				delimiter == null ? ';' : delimiter.charAt(0));
	}

	@Override
	protected Object[] newVector(final int size) {
		return new Object[size];
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
