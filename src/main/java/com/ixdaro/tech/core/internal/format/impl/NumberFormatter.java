package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class formats <code>byte</code>, <code>short</code>, <code>int</code>, <code>
 * long</code>, <code>float</code> and <code>double</code>.
 */
public class NumberFormatter extends APatternFormatter {

	/** Generated serialUID. */
	private static final long serialVersionUID = 60200L;

	/**
	 * Errors are logged to whichever of these two loggers LoggerSwitcher selects.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.FORMATTER_LOGGER.getName());
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(NumberFormatter.class);

	/* ---------------------------------------------- */

	protected static final class ThreadLocalNumberFormat extends ThreadLocal<NumberFormat> {
		/** The pattern String */
		private final String pattern;

		/** The {@link Locale} */
		private final Locale locale;

		/**
		 * Simple ThreadLocal constructor for the NumberFormat in charge of real formatting of the measure.
		 *
		 * @param l locale to set
		 * @param p pattern String
		 */
		public ThreadLocalNumberFormat(final Locale l, final String p) {
			this.locale = l;
			this.pattern = p;
		}

		@Override
		public NumberFormat initialValue() {
			// A null pattern selects the locale's default single-section format.
			if (this.pattern == null) {
				return new NumberFormat(this.locale);
			} else {
				return new NumberFormat(this.pattern, this.locale);
			}
		}
	}

	/** The name of the measure to which this formatter is linked. */
	protected String measureName;

	/** ThreadLocal instance of NumberFormat, for formatting the value. */
	protected transient ThreadLocalNumberFormat numberFormat;

	/* ---------------------------------------------- */

	/** Constructs a {@link NumberFormatter} with the provided {@link Locale}. */
	public NumberFormatter(Locale locale) {
		this(locale, null);
	}

	/** Constructs a {@link NumberFormatter} with the provided {@link Locale} and formatting pattern. */
	public NumberFormatter(Locale locale, String pattern) {
		super(locale, pattern);
		// Each thread gets its own NumberFormat, so concurrent calls share no formatting state.
		this.numberFormat = new ThreadLocalNumberFormat(locale, pattern);
	}

	/**
	 * Simple constructor for a NumberFormatter.
	 *
	 * @param locale initial locale to set for the formatter
	 * @param pattern format pattern for formatting number
	 * @param measureName The name of the measure to which this formatter is linked.
	 */
	public NumberFormatter(final Locale locale, final String pattern, final String measureName) {
		super(locale, pattern);
		this.measureName = measureName;
		this.numberFormat = new ThreadLocalNumberFormat(locale, pattern);
	}

	/* ---------------------------------------------- */

	@Override
	public String format(final Object objectToFormat) {
		if (objectToFormat == null) {
			return formatNull();
		} else if (objectToFormat instanceof String stringObjectToFormat) {
			// Avoid the cast Object -> number, Object -> string
			return stringObjectToFormat; // String are returned directly
		} else {
			String result = null;
			try {
				// The NumberFormat is built lazily per thread, so a bad pattern first fails here,
				// not in the constructor.
				result = this.numberFormat.get().formatValue(objectToFormat);
			} catch (final RuntimeException e) {
				LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
						.atTrace()
						.setCause(e)
						.log(() -> MessageUtil
								.formMessage(
										"Error formatting {0} with {1} on measure {2}",
										objectToFormat,
										this,
										this.measureName));
				// On failure the raw value's string form is returned, and the error is logged only
				// at trace level.
				result = String.valueOf(objectToFormat);
			}
			return result;
		}
	}

	@Override
	public String toString() {
		return "Number Formatter";
	}

	@Override
	public String getType() {
		return "NUMBER";
	}

	/* ------------------------------------------------ */

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The transient thread-local is rebuilt from the restored locale and pattern, since it is
		// not serialized.
		this.numberFormat = new ThreadLocalNumberFormat(this.locale, this.pattern);
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
