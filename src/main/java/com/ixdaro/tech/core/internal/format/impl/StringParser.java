/*
 * Parses a character sequence into a String, giving null for an empty sequence and the sequence's
 * text otherwise; any exception thrown along the way is rethrown as a FORMAT parsing exception
 * tagged with this parser's key.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

/**
 * Parser for a {@code String}; an empty sequence parses to {@code null}.
 */
public class StringParser extends PluginValue implements IParser<String> {

    @Override
    public String parse(CharSequence str) throws IxdaRoRuntimeException {
        try {
            // A null str fails on isEmpty, so it surfaces as the wrapped parsing exception below
            // rather than as a bare NullPointerException.
            return str.isEmpty() ? null : str.toString();
        } catch (Exception exception) {
            throw new IxdaRoParsingException(
                    exception,
                    IxdaRoParsingException.ParsingExceptionType.FORMAT,
                    key());
        }
    }

    @Override
    public String description() {
        return "string field parser";
    }

    @Override
    public String key() {
        return "string";
    }
}
