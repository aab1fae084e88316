/*
 * Parses delimited text into int[] through AVectorParser, built with the prefix "int". This class
 * supplies only array creation and the parsing of each element it is handed.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

public class IntVectorParser extends AVectorParser<int[]> {

	public IntVectorParser(final Integer vectorSize, final char separator) {
		super("int", vectorSize, separator);
	}

	public IntVectorParser() {
		// The default form has no fixed length and uses the delimiter from IParser.
		this(VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
	}

	@Override
	@SuppressWarnings("unqualified-field-access")
	protected void fillVector(int[] vector, int i, CharSequence s) {
		int val;
		try {
			// Parses in radix 10 with no trimming, so an element with surrounding spaces fails.
			val = Integer.parseInt(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			// The message carries both the failing text and its vector index, and the exception is
			// tagged with the inherited prefix.
			throw new IxdaRoParsingException(
					MessageUtil.formMessage(
							"Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
							s,
							i),
					exception,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					prefix);
		}
		// This is reached only when parsing succeeded, so a failed element leaves its slot
		// untouched.
		vector[i] = val;
	}

	@Override
	protected int[] newVector(int size) {
		return new int[size];
	}
}
