/*
 * Parses times of day through the ATemporalParser formatter, which defaults to hours and minutes
 * with optional seconds and milliseconds, and reports the LOCAL_TIME key prefix.
 */
package com.ixdaro.tech.core.internal.format.impl;

import java.time.LocalTime;

/**
 * Parser class for java.time.LocalTime.
 */
public class LocalTimeParser extends ATemporalParser<LocalTime> {

	public LocalTimeParser() {
		this("HH:mm[:ss][.SSS]");
	}

	public LocalTimeParser(String pattern) {
		super(pattern);
	}

	@Override
	public LocalTime doParse(CharSequence s) {
		return LocalTime.parse(s, formatter);
	}

	@Override
	public String keyPrefix() {
		return LOCAL_TIME;
	}

}
