package com.ixdaro.tech.core.internal.format.impl;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormat implements Serializable {

	/** Generated serialUID */
	private static final long serialVersionUID = 60100L;

	/** All the sections number formats */
	protected final ISingleSectionNumberFormat[] sectionNumberFormat =
			new ISingleSectionNumberFormat[4];

	/* ---------------------------------------------- */

	/* Initializing a NumberFormat object with only 1 SingleSectionNumberFormat
	 * which is used every time formatValue is called. */
	public NumberFormat(final Locale locale) {
		// A single shared section serves positive, negative, zero and null values alike.
		ISingleSectionNumberFormat defaultSectionFormat = new SingleSectionNumberFormat(locale);
		this.sectionNumberFormat[0] = defaultSectionFormat;
		this.sectionNumberFormat[1] = defaultSectionFormat;
		this.sectionNumberFormat[2] = defaultSectionFormat;
		this.sectionNumberFormat[3] = defaultSectionFormat;
	}

	/**
	 *
	 * @param pattern the pattern used to format the value, with the following syntax: 0.x;#.y;(0,p);q
	 * where: -".":the decimal separator, -"0" and "#": number of digits displayed before this
	 * separator, -"x": number of digits displayed after this separator, -0: digits displayed for 0, -y:
	 * digits displayed for negative values, -p: text displayed for 0, -q: text displayed for null if no
	 * number. If there is no "p" and "q" pattern, the 0 and null values will be displayed with the
	 * positive pattern
	 * @param locale
	 */
	public NumberFormat(final String pattern, final Locale locale) {
		DecimalFormatSymbols decFormatSymbols = DecimalFormatSymbols.getInstance(locale);
		// Named Office formats such as "Percent" are rejected outright rather than read as literal
		// patterns.
		if (NamedNumericFormats.getNamedNumericFormat(pattern) != null) {
			throw new IllegalArgumentException(
					"Active Pivot does not support the named numerical pattern " + pattern);
		}
		// Split the pattern into its 4 sections
		String[] splitPattern = pattern.split(String.valueOf(decFormatSymbols.getPatternSeparator()));
		this.sectionNumberFormat[0] = new SingleSectionNumberFormat(splitPattern[0], locale);
		// If no negative pattern exists, simply reuse the positive format
		if ((splitPattern.length > 1) && (!splitPattern[1].isEmpty())) {
			this.sectionNumberFormat[1] =
					new SingleSectionOppositeNumberFormat(splitPattern[1], locale);
		} else {
			// Reusing section 0 means negative values keep their minus sign through the positive
			// pattern.
			this.sectionNumberFormat[1] = this.sectionNumberFormat[0];
		}
		this.sectionNumberFormat[2] = createNumberOrConstantFormatter(
				locale,
				decFormatSymbols,
				splitPattern,
				2);
		this.sectionNumberFormat[3] = createNumberOrConstantFormatter(
				locale,
				decFormatSymbols,
				splitPattern,
				3);
	}

	/**
	 * Creates a formatter based on the pattern at the given position.
	 * 
	 * If no pattern exists for the given position, the positive formatter is used.
	 * If the pattern contains numeric formatting symbols, a {@link SingleSectionNumberFormat} is used.
	 * If the pattern contains no numeric formatting symbols, a {@link SingleSectionConstantFormat} is used.
	 *
	 * @param locale current locale.
	 * @param decFormatSymbols current pattern decimal format symbols to determine if pattern is numeric.
	 * @param splitPattern current pattern split by pattern separator.
	 * @param position to be handled.
	 * 
	 * @return the created formatter.
	 */
	protected ISingleSectionNumberFormat createNumberOrConstantFormatter(
			final Locale locale,
			final DecimalFormatSymbols decFormatSymbols,
			final String[] splitPattern,
			final int position) {
		// An absent or empty section falls back to the positive format, so section 0 must already
		// be set before this runs.
		if ((splitPattern.length > position) && (!splitPattern[position].isEmpty())) {
			if (isNumericPattern(splitPattern[position], decFormatSymbols)) {
				return new SingleSectionNumberFormat(splitPattern[position], locale);
			}
			// A section without digit, decimal or grouping symbols is shown as literal text, for
			// example "(zero)" for 0.
			return new SingleSectionConstantFormat(splitPattern[position]);
		}
		return this.sectionNumberFormat[0];
	}

	/**
	 * Checks if the given pattern is a numeric pattern to be formatted with a {@link NumberFormat}, or a
	 * constant value pattern.
	 * 
	 * @param pattern to be checked.
	 * @param decFormatSymbols current pattern decimal format symbols to determine if pattern is numeric.
	 * 
	 * @return true if the given pattern is numeric, or false if it is constant.
	 */
	protected boolean isNumericPattern(
			final String pattern,
			final DecimalFormatSymbols decFormatSymbols) {
		// Only the four listed symbols mark a section as numeric, so a pattern using only other
		// symbols is treated as a constant.
		return pattern.contains(String.valueOf(decFormatSymbols.getZeroDigit()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getDigit()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getDecimalSeparator()))
				|| pattern.contains(String.valueOf(decFormatSymbols.getGroupingSeparator()));
	}

	/**
	 * Returns a String representing the value depending on the sign of the value received and the
	 * formatting pattern defined: positive, negative, 0 (zero) or null.
	 *
	 * @param value the value to format
	 * @return formatted value
	 */
	public String formatValue(final Object value) {
		if (value instanceof Number n) {
			// Every Number is widened to double, so a long above 2^53 may lose precision in the
			// output.
			final double nValue = n.doubleValue();
			if (nValue > 0) {
				// format positive value using section 0
				return this.sectionNumberFormat[0].formatValue(nValue);
			} else if (nValue < 0) {
				// format negative value using section 1
				return this.sectionNumberFormat[1].formatValue(nValue);
			} else if (nValue == 0) {
				// format 0 using section 2
				return this.sectionNumberFormat[2].formatValue(nValue);
			}
			// NaN case
			return value.toString();
		} else if (value == null) {
			// format missing value at section 3
			return this.sectionNumberFormat[3].formatValue(0d);
		} else {
			// For every other object type, just return the String representation
			return value.toString();
		}
	}
}
