package com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl;

import java.util.concurrent.TimeUnit;

/**
 * Statistics on the durations of one kind of event (a registration, an event processing, ...):
 * how many were recorded, and the latest, average and maximum durations. Nothing is recorded
 * while the statistics are disabled, as they are when created.
 * <p>
 * Durations are recorded in nanoseconds, and read in milliseconds unless the getter says
 * otherwise.
 */
public class EventStatistics {

	/** Name of the statistics. */
	protected final String name;

	/** Whether durations are recorded. */
	protected volatile boolean enabled;

	/** Number of recorded durations. */
	protected long durationCount;

	/** Latest recorded duration, in ns. */
	protected long latestDuration;

	/** Sum of the recorded durations, in ns. */
	protected long totalDuration;

	/** Longest recorded duration, in ns. */
	protected long maxDuration;

	/**
	 * @param name name of the statistics
	 */
	public EventStatistics(final String name) {
		this.name = name;
	}

	/** @return the name of the statistics */
	public String getName() {
		return this.name;
	}

	/** Starts recording durations. */
	public void enableAll() {
		// The flag is volatile because enabling and disabling do not take the lock that
		// recordDuration holds while reading it.
		this.enabled = true;
	}

	/** Stops recording durations; the recorded ones are kept. */
	public void disableAll() {
		this.enabled = false;
	}

	/** @return whether durations are recorded */
	public boolean isEnabled() {
		return this.enabled;
	}

	/** Forgets the recorded durations. */
	public synchronized void reset() {
		// The enabled flag is kept as it is.
		this.durationCount = 0;
		this.latestDuration = 0;
		this.totalDuration = 0;
		this.maxDuration = 0;
	}

	/**
	 * Records a duration, if enabled.
	 *
	 * @param duration the duration, in ns
	 */
	public synchronized void recordDuration(final long duration) {
		if (!this.enabled) {
			return;
		}
		++this.durationCount;
		this.latestDuration = duration;
		// A long sum of nanoseconds overflows only after about 292 years of total recorded time.
		this.totalDuration += duration;
		// Starting from 0, maxDuration stays 0 while only non-positive durations are recorded.
		this.maxDuration = Math.max(this.maxDuration, duration);
	}

	/**
	 * Records the duration of an event that started at the given time, and ends now.
	 *
	 * @param startTimeInNs the start of the event, as given by {@link System#nanoTime()}
	 */
	public void endTimingWithStartTime(final long startTimeInNs) {
		// startTimeInNs must come from System.nanoTime in the same JVM; wall-clock times give
		// meaningless durations.
		recordDuration(System.nanoTime() - startTimeInNs);
	}

	/** @return the number of recorded durations */
	public synchronized long getDurationCount() {
		return this.durationCount;
	}

	/** @return the latest recorded duration, in ms */
	public synchronized long getLatestDuration() {
		// toMillis truncates: 1,999,999 ns reads as 1 ms.
		return TimeUnit.NANOSECONDS.toMillis(this.latestDuration);
	}

	/** @return the latest recorded duration, in ns */
	public synchronized long getLatestDurationInNs() {
		return this.latestDuration;
	}

	/** @return the average recorded duration, in ms, 0 when none is recorded */
	public synchronized long getAvgDuration() {
		// Averaged in ns, then truncated: 5,000,000 ns over 2 events gives 2,500,000 ns, read as 2
		// ms.
		return this.durationCount == 0 ? 0 : TimeUnit.NANOSECONDS.toMillis(this.totalDuration / this.durationCount);
	}

	/** @return the longest recorded duration, in ms */
	public synchronized long getMaxDuration() {
		return TimeUnit.NANOSECONDS.toMillis(this.maxDuration);
	}

	/** @return the longest recorded duration, in ns */
	public synchronized long getMaxDurationInNs() {
		return this.maxDuration;
	}

	/** @return the sum of the recorded durations, in ms */
	public synchronized long getTotalDuration() {
		return TimeUnit.NANOSECONDS.toMillis(this.totalDuration);
	}

	@Override
	public String toString() {
		// Each getter takes the lock on its own, so a duration recorded meanwhile can show in some
		// fields only.
		return this.name + " [count=" + getDurationCount() + ", latest=" + getLatestDuration()
				+ " ms, avg=" + getAvgDuration() + " ms, max=" + getMaxDuration() + " ms]";
	}
}
