package com.ixdaro.activepivot.core.impl.internal.logging.impl;

/**
 * Representation of the time consumption of a given aggregates continuous query engine.
 */
public class AggregatesContinuousQueryTiming extends ATiming {
	/** The timing type for the aggregates continuous query engine logs */
	public final static String AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE = "AGGREGATES_CONTINUOUS_QUERY_ENGINE";

	/** The duration spent in the aggregates continuous query engine after an event occurred */
	protected long eventDuration;
	/** The duration spent in the aggregates continuous query engine for the update computation */
	protected long updateComputationDuration;
	/** The duration spent in the aggregates continuous query engine for the notification */
	protected long notificationDuration;


	/**
	 * The type is fixed here so every instance is tagged as an aggregates continuous query timing;
	 * the duration fields start at zero until their setters are called.
	 */
	public AggregatesContinuousQueryTiming() {
		this.type = AGGREGATES_CONTINUOUS_QUERY_TIMING_TYPE;
	}

	/**
	 * Durations are stored as given, with no unit conversion or validation, so the unit is
	 * whatever the caller measured in.
	 */
	public long getEventDuration() {
		return this.eventDuration;
	}

	public void setEventDuration(final long eventDuration) {
		this.eventDuration = eventDuration;
	}

	public long getUpdateComputationDuration() {
		return this.updateComputationDuration;
	}

	public void setUpdateComputationDuration(final long updateComputationDuration) {
		this.updateComputationDuration = updateComputationDuration;
	}

	public long getNotificationDuration() {
		return this.notificationDuration;
	}

	public void setNotificationDuration(final long notificationDuration) {
		this.notificationDuration = notificationDuration;
	}
}
