package com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl;

/**
 * {@link EventStatistics} timing the events themselves: {@link #beginTiming()} and
 * {@link #endTiming()} must be called by the thread that processes the event, so events processed
 * by several threads at once are timed separately.
 */
public class EventStatisticsWithThreadLocal extends EventStatistics {

	/** The start, by {@link System#nanoTime()}, of the event the current thread processes. */
	protected final ThreadLocal<Long> start = new ThreadLocal<>();

	/**
	 * @param name name of the statistics
	 */
	public EventStatisticsWithThreadLocal(final String name) {
		super(name);
	}

	/** Marks the start of an event processed by the current thread. */
	public void beginTiming() {
		// Calling this twice on one thread before endTiming keeps only the second start.
		this.start.set(System.nanoTime());
	}

	/** Records the duration of the event the current thread began; nothing if it began none. */
	public void endTiming() {
		final Long startTime = this.start.get();
		if (startTime != null) {
			// Removed before recording, so a repeated endTiming records nothing, and the start is
			// consumed even when recording is disabled.
			this.start.remove();
			endTimingWithStartTime(startTime);
		}
	}
}
