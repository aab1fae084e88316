package com.ixdaro.tech.core.internal.format.impl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;

/**
 * Formats a number with a single-section pattern, where the grouping separator is found as a char in the pattern and not in its token form.
 * Trailing grouping separators rescale the value by powers of 1000.
 */
public class SingleSectionNumberFormat implements ISingleSectionNumberFormat {

	/**
	 * Field position to use when formatting
	 */
	protected static final FieldPosition field = new FieldPosition(0);

	/**
	 * Buffer to use when formatting
	 */
	protected final StringBuffer buffer = new StringBuffer();
	/**
	 * Delegate number format actually formatting the value.
	 */
	protected final java.text.NumberFormat delegate;

	/**
	 * Factor by which values are divided before formatting (-1 when no pattern was given)
	 */
	protected long rescalingFactor = -1;

	/**
	 * Simple constructor.
	 *
	 * @param locale the locale to use during numbers formatting for dot or comma handling.
	 */
	protected SingleSectionNumberFormat(final Locale locale) {
		this.delegate = java.text.NumberFormat.getInstance(locale);
	}

	/**
	 * Simple constructor.
	 *
	 * @param pattern the pattern used for formatting the number.
	 * @param locale  the locale to use during numbers formatting for dot or comma handling.
	 */
	protected SingleSectionNumberFormat(final String pattern, final Locale locale) {
		final DecimalFormatSymbols decFormatSymbols = DecimalFormatSymbols.getInstance(locale);
		final int lastGroupingSepIndex = pattern.lastIndexOf(',');

		// Each grouping separator directly before the decimal separator or at the end of the
		// pattern divides by 1000, so "#,##0,," gives order 2 and a factor of 1000^2 = 1000000.
		final int rescalingOrder = this.getRescalingOrder(lastGroupingSepIndex, pattern, decFormatSymbols);
		this.rescalingFactor = (long) Math.pow(1000, rescalingOrder);

		final String decFormatPattern = cleanPattern(rescalingOrder, pattern, lastGroupingSepIndex);
		this.delegate = new DecimalFormat(decFormatPattern, decFormatSymbols);

	}

	protected int getRescalingOrder(final int lastGroupingSepIndex, final String pattern, final DecimalFormatSymbols decFormatSymbols) {
		int rescalingOrder = 0;
		// A separator followed by a digit placeholder is ordinary grouping and gives order 0,
		// leaving the factor at 1.
		if (lastGroupingSepIndex > -1 && needAtLeastOneRescale(lastGroupingSepIndex, pattern, decFormatSymbols)) {
			rescalingOrder = 1;
			// Walks left from the last separator and counts each adjacent separator, so a run of
			// three trailing separators gives order 3.
			for (int idx = lastGroupingSepIndex - 1; idx >= 0 && pattern.charAt(idx) == ','; idx--, rescalingOrder++) ;
		}
		return rescalingOrder;
	}

	protected static boolean needAtLeastOneRescale(final int lastGroupingSepIndex, final String pattern, final DecimalFormatSymbols decFormatSymbols) {
		if (lastGroupingSepIndex == pattern.length() - 1) {
			return true;
		} else {
			final char nextChar = pattern.charAt(lastGroupingSepIndex + 1);
			// A separator counts as a rescale when the decimal separator or any character other
			// than a digit placeholder follows it.
			return nextChar == '.' || (nextChar != '#' && nextChar != '0');
		}
	}

	protected String cleanPattern(final int rescalingOrder, final String pattern, final int lastGroupingSepIndex) {
		final StringBuilder patternBuilder = new StringBuilder(pattern.length());
		if (rescalingOrder > 0) {
			// Drops the run of rescaling separators, keeping what comes before it and after it,
			// because DecimalFormat would read them as grouping.
			removeEscapingChar(0, lastGroupingSepIndex - rescalingOrder, pattern, patternBuilder);
			removeEscapingChar(lastGroupingSepIndex + 1, pattern.length() - 1, pattern, patternBuilder);
		} else {
			removeEscapingChar(0, pattern.length() - 1, pattern, patternBuilder);
		}
		return patternBuilder.toString();
	}

	protected void removeEscapingChar(final int fromIdx, final int toIdx, final String pattern, final StringBuilder decFormatPatternBuilder) {
		// Backslashes are removed rather than passed on, since DecimalFormat does not treat them
		// as escapes.
		final String cleaned = pattern.substring(fromIdx, toIdx + 1).replace("\\", "");
		decFormatPatternBuilder.append(cleaned);
	}

	@Override
	public String formatValue(final Number value) {
		final Number rescaledValue = getRescaledValue(value);
		// The buffer is shared per instance, so formatting from several threads on one instance
		// would interleave output.
		buffer.setLength(0);
		return this.delegate.format(rescaledValue, buffer, field).toString();
	}

	protected Number getRescaledValue(final Number value) {
		// A factor of 1 or the -1 sentinel leaves the value unscaled; rescaled values become
		// doubles, so large longs can lose precision.
		if (rescalingFactor > 1L && value != null) {
			return value.doubleValue() / rescalingFactor;
		} else {
			return value;
		}
	}
}
