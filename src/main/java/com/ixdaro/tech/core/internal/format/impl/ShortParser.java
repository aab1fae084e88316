/*
 * Parses decimal text into short values under the key "short". The text is read as an int and then
 * checked against the short range. Both bad syntax and out-of-range values surface as FORMAT
 * parsing exceptions tagged with that key.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IShortParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

public class ShortParser extends PluginValue implements IShortParser {

	@Override
	public Short parse(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// Empty input yields null; any other input goes through parseShort.
			return s.isEmpty() ? null : parseShort(s);

		} catch (IllegalArgumentException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}
	
	@Override
	public short parseShort(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// Catching IllegalArgumentException also covers NumberFormatException, its subclass,
			// which parseAsShort throws.
			return parseAsShort(s);
		} catch (IllegalArgumentException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "short field parser";
	}

	@Override
	public String key() {
		return "short";
	}
	
	/**
	 * @param s
	 * @return the parsed short value
	 * @throws NumberFormatException
	 */
	public static short parseAsShort(CharSequence s) {
		// Reading an int first lets 40000 parse and then fail the range check, while text beyond
		// the int range, such as 3000000000, already fails here.
		int val = Integer.parseInt(s, 0, s.length(), 10);
		// The allowed range is -32768 to 32767: 32768 throws, and 32767 passes.
		if (val < Short.MIN_VALUE || val > Short.MAX_VALUE) {
			throw new NumberFormatException("Value out of range. Value:\"" + val);
		}
		// After the range check the narrowing cast loses nothing.
		return (short) val;
	}
}
