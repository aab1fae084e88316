/*
 * Parses delimited text into long[] through AVectorParser, built with the prefix "long". This
 * class supplies only array creation and the parsing of each element it is handed.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

public class LongVectorParser extends AVectorParser<long[]> {
	public LongVectorParser(final Integer vectorSize, final Character separator) {
		// Takes a boxed Character, unlike IntVectorParser's char, and hands it unchanged to the
		// base class.
		super("long", vectorSize, separator);
	}
	
	public LongVectorParser() {
		this(VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
	}

	@Override
	@SuppressWarnings("unqualified-field-access")
	protected void fillVector(long[] vector, int i, CharSequence s) {
		long val;
		try {
			// Parses in radix 10 with no trimming, so an element with spaces or a suffix fails.
			val = Long.parseLong(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			throw new IxdaRoParsingException(
					MessageUtil.formMessage(
							"Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
							s,
							i),
					exception,
					IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
					prefix);
		}
		// This is reached only on success, so a failed element leaves its slot untouched.
		vector[i] = val;
	}

	@Override
	protected long[] newVector(int size) {
		return new long[size];
	}
}
