/*
 * Parses date-times where the time part is optional in the default pattern and reports the
 * LOCAL_DATE_TIME key prefix.
 */
package com.ixdaro.tech.core.internal.format.impl;

import java.time.LocalDateTime;

/**
 * Parser class for java.time.LocalDateTime.
 */
public class LocalDateTimeParser extends ATemporalParser<LocalDateTime> {

	public LocalDateTimeParser() {
		this("yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]");
	}

	public LocalDateTimeParser(String pattern) {
		super(pattern);
	}

	@Override
	public LocalDateTime doParse(CharSequence s) {
		// parseBest tries timeLenientLDTFrom first and falls back to dateLenientLDTFrom; the cast
		// is needed because parseBest returns a TemporalAccessor.
		return (LocalDateTime) formatter.parseBest(
				s,
				DateTimeUtils::timeLenientLDTFrom,
				DateTimeUtils::dateLenientLDTFrom);
	}

	@Override
	public String keyPrefix() {
		return LOCAL_DATE_TIME;
	}

}
