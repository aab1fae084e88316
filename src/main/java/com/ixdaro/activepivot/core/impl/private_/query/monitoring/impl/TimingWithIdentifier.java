package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

/**
 * Object to pair a timing to the identifier of the component that the timing applies.
 * 
 */
public class TimingWithIdentifier {

	/** Default value for an empty result. */
	public static final TimingWithIdentifier DEFAULT_VALUE = new TimingWithIdentifier("", -1);

	/** Component's identifier. */
	protected String id;
	/** Timing of the associated component. */
	protected long timing;

	/**
	 * A timing associated to a particular component.
	 *
	 * @param id     associated component id
	 * @param timing value of the timing
	 */
	public TimingWithIdentifier(final String id, final long timing) {
		// Both fields stay mutable after construction, so a shared instance such as DEFAULT_VALUE
		// can be changed by any holder.
		this.id = id;
		this.timing = timing;
	}

	/**
	 * Gets the timing value.
	 *
	 * @return the value of the timing.
	 */
	public long getTiming() {
		return this.timing;
	}

	/**
	 * Gets the component's identifier.
	 *
	 * @return the component's identifier.
	 */
	public String getIdentifier() {
		return id;
	}

	/**
	 * Sets the value of the timing.
	 *
	 * @param timing The new timing.
	 */
	public void setTiming(final long timing) {
		this.timing = timing;
	}

	/**
	 * Sets the component's identifier.
	 *
	 * @param id The new identifier.
	 */
	public void setIdentifier(final String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// The timing is always printed with "ms", whatever unit it was recorded in; DEFAULT_VALUE
		// prints ": -1 ms".
		return String.format("%s: %d ms", id, timing);
	}
}
