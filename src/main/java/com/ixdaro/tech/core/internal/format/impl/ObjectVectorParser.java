/*
 * Turns a delimited character sequence into an Object array whose elements are each parsed by one
 * inner parser. parseKey reads a key such as vector[int,5,|] into inner type, length and
 * delimiter, resolves the type through the Registry and builds the parser with newInstance. key()
 * writes the same three parts back out through buildKey.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for vectors.
 */
public class ObjectVectorParser extends AVectorParser<Object[]> {

	/**
	 * The ';' delimiter is left out as the default, and an empty length slot keeps a custom
	 * delimiter in third place: type int gives vector[int], vector[int,,|], vector[int,5] or
	 * vector[int,5,|].
	 */
	protected String buildKey(IParser<?> type, Integer length, Character delimiter) {
		if(type == null) {
			return buildKey(length, delimiter);
		}
		if(length == null) {
			if(delimiter == null || delimiter.equals(';')) {
				return "vector[" + type.key() + ']';
			}
			return "vector[" + type.key() + ",," + delimiter +  ']';
		}
		if(delimiter == null || delimiter.equals(';')) {
			return "vector[" + type.key() + "," + length + "]";
		}
		return "vector[" + type.key() + "," + length + "," + delimiter +  "]";
	}

	/** Type of field in the vector */
	protected final IParser<?> type;

	/**
	 * Constructor.
	 * 
	 * @param type type of field in the vector
	 * @param length vector length
	 * @param delimiter delimiter of the vector
	 */
	public ObjectVectorParser(final IParser<?> type, final Integer length, final char delimiter) {
		super("vector", length, delimiter);
		this.type = type;
	}

	/**
	 * Default constructor.
	 * <p>
	 *     By default, uses the default parser, {@link AVectorParser#VARIABLE_LENGTH} and ';' as delimiter
	 */
	public ObjectVectorParser() {
		this(DEFAULT_PARSER, AVectorParser.VARIABLE_LENGTH, ';');
	}

	@Override
	protected void fillVector(Object[] vector, int index, CharSequence sequence) {
		final Object value;
		try {
			// Any exception from the inner parser is rewrapped as a VECTOR_FORMAT parsing
			// exception whose message names the failing sequence.
			value = type.parse(sequence);
		} catch (final Exception pe) {
			throw new IxdaRoParsingException("Failure while parsing " + sequence + " to " + prefix, pe,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT, prefix);
		}
		vector[index] = value;
	}

	@Override
	public String description() {
		return "vector field parser";
	}

	@Override
	public String key() {
		return buildKey(type, vectorSize, delimiter);
	}

	/**
	 * createParser builds every parser read from a key through this method.
	 */
	public IVariableParser<Object[]> newInstance(final IParser<?> type, final Integer length, final char separator) {
		return new ObjectVectorParser(type, length, separator);
	}

	/** Convert key to a vector parser
	 * @param description key description
	 * @return vector parser
	 */
	@Override
	public IVariableParser<Object[]> parseKey(final String description) {
		if (null == description) {
			return null;
		}
		// The greedy group takes everything up to the last ']', so a nested key such as
		// vector[vector[int],3] keeps its inner brackets.
		final Pattern p = Pattern.compile("vector\\[(.*)]", Pattern.CASE_INSENSITIVE);
		final Matcher match = p.matcher(description);
		if (match.matches()) {
			//get content inside []
			final String inside = match.group(1);
			if(inside.contains("]")) { //vector of vector with custom delimiter and size
				return parseKeyWithComplexType(inside);
			}
			return parseKeyWithSimpleType(inside);
		}
		return null;
	}

	private IVariableParser<Object[]> parseKeyWithComplexType(String inside) {
		//we find the end of the inner type to detect size and delimiter
		final String parsedType = inside.substring(0, inside.lastIndexOf("]") + 1);
		String vectorLength = null;
		String delimiter = null;
		final String[] lengthAndDelimiter = inside.substring(inside.lastIndexOf("]") + 1).split(",");
		switch (lengthAndDelimiter.length) {
			// An empty remainder splits into one empty string, which leaves length and delimiter
			// unset.
			case 1: break;
			case 2:
				vectorLength = lengthAndDelimiter[1];
				break;
			case 3:
				vectorLength = lengthAndDelimiter[1];
				delimiter = lengthAndDelimiter[2];
				break;
			default: throw new IxdaRoRuntimeException(
						"Too many arguments, the vector parser format can have at most 2 optional arguments (length and delimiter) but received "
								+ inside);
		}
		return createParser(parsedType, vectorLength, delimiter);
	}

	private IVariableParser<Object[]> parseKeyWithSimpleType(String inside) {
		final String parsedType;
		String vectorLength = null;
		String delimiter = null;
		// String.split drops trailing empty strings, so int,5, splits into two parts; for int,,|
		// the empty middle slot becomes a null length in createParser.
		final String[] array = inside.split(",");

		switch (array.length) {
			case 1: parsedType = array[0]; break;
			case 2: {
				parsedType = array[0];
				vectorLength = array[1];
				break;
			}
			case 3: {
				parsedType = array[0];
				vectorLength = array[1];
				delimiter = array[2];
				break;
			}
			default: throw new IxdaRoRuntimeException(
						"Too many arguments, the vector parser format can have at most 2 optional arguments (length and delimiter) but received "
								+ inside);
		}
		return createParser(parsedType, vectorLength, delimiter);
	}

	private IVariableParser<Object[]> createParser(String parsedType, String vectorLength, String delimiter) {
		final IParser<?> parserType;
		// An empty type name falls back to the registered string parser.
		if(parsedType == null || parsedType.isEmpty()) {
			parserType = Registry.getPluginValue(IParser.class, "string");
		} else {
			parserType = Registry.getPluginValue(IParser.class, parsedType);
		}
		// A missing or empty length becomes null, and a non-numeric one makes Integer.parseInt
		// throw NumberFormatException; only the first character of the delimiter is used, and ';'
		// is the default.
		return newInstance(parserType,
				vectorLength != null && !vectorLength.isEmpty() ? Integer.parseInt(vectorLength) : null,
				delimiter == null ? ';' : delimiter.charAt(0));
	}

	@Override
	protected Object[] newVector(int vectorSize) {
		return new Object[vectorSize];
	}

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
