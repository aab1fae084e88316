package com.ixdaro.activepivot.core.intf.internal.postprocessing;

/** Conversions of values met when evaluating formulas. */
public interface IMdxCompilationUtil {

	/**
	 * @param value a value
	 * @return the value itself if it is a number, the number it holds if it is a text holding a
	 *     number, else {@code null}
	 */
	static Number tryConvertToNumber(final Object value) {
		// A Number is returned as it is, with its own type; only text goes through parsing below.
		if (value instanceof Number number) {
			return number;
		} else if (value instanceof CharSequence text) {
			try {
				// Whitespace around the text is trimmed, so " 12 " gives 12.0. Parsed text always
				// comes back as a Double, even for integer text.
				return Double.valueOf(text.toString().trim());
			} catch (final NumberFormatException e) {
				// Text that does not parse gives null rather than an exception.
				return null;
			}
		} else {
			return null;
		}
	}

}
