package com.ixdaro.tech.concurrency.api.interrupt;

import com.ixdaro.tech.concurrency.internal.interrupt.InterruptedTaskException;

/**
 * Class that performs the interruption check periodically.
 */
public final class PeriodicInterruptionChecker implements IInterruptionChecker {

	/** The period to check the interruption. Must be a 2^n - 1 number. */
	private final int periodMask;
	/** Count the number of checked interruption. */
	private int count;

	/**
	 * Creates a checker for interruptions occurring every n iterations.
	 * 
	 * @param period
	 *            period to check the interruption. Must be a 2^n - 1 number.
	 */
	public PeriodicInterruptionChecker(final int period) {
		// Accepted periods are 0, 1, 3, 7, 15 and so on; a period of 0 makes every call check.
		if (!isValidPeriod(period)) {
			throw new IllegalArgumentException(
					"Invalid period. It must be a power of 2 minus 1.");
		}
		count = 0;
		this.periodMask = period;
	}

	@Override
	public void checkInterruption() throws InterruptedTaskException {
		// The counter may wrap past Integer.MAX_VALUE; because the mask is one less than a power
		// of two, the low bits keep cycling, and the spacing between checks stays periodMask + 1
		// calls. For example, with mask 3, calls 3, 7, 11 and so on trigger a check.
		if ((count++ & periodMask) == periodMask) {
			// Entering here every mask + 1 iteration
			InterruptionUtil.checkInterruption();
		}
	}

	/**
	 * Checks if the period is valid. A period is valid if it is in the form of
	 * 2^n - 1.
	 * 
	 * @param period
	 *            the candidate period.
	 *
	 * @return {@code true} if the given period is valid; {@code false}
	 *         otherwise.
	 */
	private static boolean isValidPeriod(final int period) {
		// For example, with period 7, period + 1 is 8, which has 3 trailing zeros, so (1 << 3) - 1
		// = 7 and the period is valid. With period 6, period + 1 is 7, which has 0 trailing zeros,
		// so the result is 0 and the period is rejected.
		int powerOfTwo;
		/**
		 * We call Integer.numberOfTrailingZeros(period + 1) which looks for
		 * m | (period + 1) = 2^m.
		 */
		powerOfTwo = Integer.numberOfTrailingZeros(period + 1);
		/** We count the period that this power of two enables. */
		final int countedPeriod = (1 << powerOfTwo) - 1;
		/** We check if the period we find is actually the same. */
		return countedPeriod == period;
	}
}
