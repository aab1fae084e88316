/*
 * Turns a numeric vector into one string by converting each element of toArray with String.valueOf
 * and joining the results with the separator. Null input returns null, and any other input that is
 * not a numeric vector throws. Lombok generates the constructor that takes the separator, and the
 * no-argument constructor passes ";".
 */
package com.ixdaro.tech.chunks.internal.vectors.util;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Formatter for a vector of numbers.
 *
 */
@RequiredArgsConstructor
public class VectorFormatter implements IFormatter {

	/** Serial version UID */
	private static final long serialVersionUID = 60100L;

	/** Key used to identify this formatter */
	public static final String KEY = "ARRAY_FORMATTER";

	/** Default separator */
	public static final String DEFAULT_SEPARATOR = ";";

	/** The separator to use (if not {@code null}) */
	protected final String separator;

	/**
	 * Constructor.
	 */
	public VectorFormatter() {
		this(DEFAULT_SEPARATOR);
	}

	@Override
	public String getType() {
		return KEY;
	}

	@Override
	public String format(final Object toFormat) {
		if (toFormat == null) {
			return null;
		}
		if (toFormat instanceof IVector) {
			final IVector vector = (IVector) toFormat;
			// With the default separator, the vector [1, 2, 3] gives "1;2;3", and an empty numeric
			// vector gives "".
			if (Types.isNumericalType(vector.getComponentType())) {
				// A null separator given to the generated constructor falls back to
				// DEFAULT_SEPARATOR here.
				return Arrays.stream(vector.toArray())
						.map(String::valueOf)
						.collect(Collectors.joining(separator != null ? separator : DEFAULT_SEPARATOR));
			}
		}
		// toFormat cannot be null at this point because of the early return, so getClass is always
		// called on a real object.
		throw new IllegalArgumentException(
				"Cannot format " + toFormat
						+ ". Expected numeric vector but received "
						+ toFormat.getClass().getSimpleName()
		);
	}

}
