/*
 * Parses decimal text into int values for the plugin registry under the key "int". Every
 * NumberFormatException becomes a FORMAT parsing exception tagged with that key. parse maps empty
 * input to null, while parseInt cannot.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IIntegerParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

public class IntParser extends PluginValue implements IIntegerParser {

	@Override
	public Integer parse(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// Uses radix 10 over the whole sequence, so "+7" gives 7 but " 7" fails.
			return s.isEmpty() ? null : Integer.parseInt(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}
	
	@Override
	public int parseInt(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// There is no empty check here, because a primitive cannot be null; empty input makes
			// Integer.parseInt throw, which surfaces as a parsing exception.
			return Integer.parseInt(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "integer field parser";
	}

	@Override
	public String key() {
		return "int";
	}
}
