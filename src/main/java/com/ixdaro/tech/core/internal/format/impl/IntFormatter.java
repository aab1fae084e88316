/*
 * Formats integers through the inherited NumberFormatter, changing only the type tag and the
 * display name it reports.
 */
package com.ixdaro.tech.core.internal.format.impl;

import java.util.Locale;

public class IntFormatter extends NumberFormatter {

	/** Generated serialUID */
	private static final long serialVersionUID = 60200L;

	/* ---------------------------------------------- */

	/**
	 * Simple constructor for an IntFormatter.
	 *
	 * @param locale
	 */
	public IntFormatter(final Locale locale) {
		// A null pattern is passed on, so each thread's NumberFormat uses one default section for
		// positive, negative, zero and null.
		super(locale);
	}

	public IntFormatter(final Locale locale, final String pattern) {
		super(locale, pattern);
	}

	/* ---------------------------------------------- */

	@Override
	public String toString() {
		return "Int Formatter";
	}

	@Override
	public String getType() {
		// Replaces the parent's "NUMBER" tag.
		return "INT";
	}

}
