/*
 * Parses dates with the formatter ATemporalParser builds from its pattern, which defaults to
 * year-month-day, and reports the LOCAL_DATE key prefix.
 */
package com.ixdaro.tech.core.internal.format.impl;

import java.time.LocalDate;

/**
 * Parser class for java.time.LocalDate.
 */
public class LocalDateParser extends ATemporalParser<LocalDate> {

	public LocalDateParser() {
		this("yyyy-MM-dd");
	}

	public LocalDateParser(String pattern) {
		super(pattern);
	}

	@Override
	public LocalDate doParse(CharSequence s) {
		return LocalDate.parse(s, formatter);
	}

	@Override
	public String keyPrefix() {
		return LOCAL_DATE;
	}

}
