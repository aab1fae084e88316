/*
 * Parses decimal text into long values for the plugin registry under the key "long". Every
 * NumberFormatException becomes a FORMAT parsing exception tagged with that key. parse maps empty
 * input to null, while parseLong cannot.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.ILongParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

public class LongParser extends PluginValue implements ILongParser {

	@Override
	public Long parse(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// Uses radix 10 over the whole sequence, so "-12" gives -12 but "12L" fails.
			return s.isEmpty() ? null : Long.parseLong(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}
	
	@Override
	public long parseLong(CharSequence s) throws IxdaRoRuntimeException {
		try {
			// With no empty check, an empty sequence makes Long.parseLong throw, and it surfaces
			// as a parsing exception.
			return Long.parseLong(s, 0, s.length(), 10);
		} catch (NumberFormatException exception) {
			throw new IxdaRoParsingException(exception, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
		}
	}

	@Override
	public String description() {
		return "long field parser";
	}

	@Override
	public String key() {
		return "long";
	}

}
