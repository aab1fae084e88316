package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IEpochCreator;

import java.util.concurrent.atomic.AtomicLong;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * This default implementation generates new epoch IDs in ascending order.
 * 
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class EpochCreator implements IEpochCreator {

	/**
	 * Returns a new instance of {@link EpochCreator} using the system time as
	 * timestamp of all created epochs.
	 * 
	 * @see SystemTimeSupplier#INSTANCE
	 */
	public static EpochCreator withSystemTime() {
		return create(SystemTimeSupplier.INSTANCE);
	}

	/**
	 * Returns a new instance of {@link EpochCreator} using the provided timestamp supplier to
	 * compute the timestamp of all created epochs.
	 * 
	 * @param supplier the supplier to use
	 */
	public static EpochCreator create(final ITimeSupplier supplier) {
		return new EpochCreator(supplier);
	}

	private final ITimeSupplier timestampSupplier;

	/**
	 * Starts at 0 and is pre-incremented, so the first id handed out is 1. Epoch.INITIAL_EPOCH
	 * keeps id 0 to itself.
	 */
	private final AtomicLong nextEpochId = new AtomicLong(0L);

	@Override
	public IEpoch createNewEpoch(final String branch, final boolean shadow) {
		// The atomic increment gives unique, ascending ids across threads. Timestamps are read
		// afterwards, so they need not follow id order.
		final long epoch = nextEpochId.incrementAndGet();
		final long timestamp = this.timestampSupplier.currentTimeMillis();

		return new Epoch(epoch, branch, shadow, timestamp);
	}
}
