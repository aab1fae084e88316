package com.ixdaro.tech.core.internal.format.impl;

import java.util.Locale;

/**
 * A {@link SingleSectionNumberFormat} that formats the opposite of the given number.
 */
public class SingleSectionOppositeNumberFormat extends SingleSectionNumberFormat {

	/**
	 * Simple constructor.
	 *
	 * @param pattern the pattern used for formatting the number.
	 * @param locale  the locale to use during numbers formatting for dot or comma handling.
	 */
	public SingleSectionOppositeNumberFormat(final String pattern, final Locale locale) {
		super(pattern, locale);
	}

	@Override
	public String formatValue(final Number value) {
		// The value is negated as a double, so a null value throws, and long values beyond 2^53
		// lose precision before formatting.
		return super.formatValue(0.0d - value.doubleValue());
	}
}
