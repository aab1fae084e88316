package com.ixdaro.database.internal.query.reader;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Utilities methods for readers. */
public class ReaderUtils {

	private ReaderUtils() {}

	/**
	 * Rounds the given double value to a long by {@link Math#round(double)}.
	 *
	 * <p>It however throws an exception if the given value is out of the long's bounds and/or is not a
	 * number.
	 *
	 * @param value The double value to convert to long.
	 * @return The rounded value.
	 */
	public static long longFromDouble(double value) {
		// Note: (double)Long.MIN_VALUE == Long.MIN_VALUE
		// Note: (double)Long.MAX_VALUE == Long.MAX_VALUE + 1, for which Math.round returns
		// Long.MAX_VALUE.
		if (value < Long.MIN_VALUE || value > Long.MAX_VALUE || Double.isNaN(value)) {
			// NaN compares false with everything, so it needs its own isNaN check to get here.
			throw new IxdaRoRuntimeException(
					"Invalid value: "
							+ value
							+ " received as double does not fit into a long.");
		}

		// Rounds half up: 2.5 gives 3 and -2.5 gives -2.
		return Math.round(value);
	}
}
