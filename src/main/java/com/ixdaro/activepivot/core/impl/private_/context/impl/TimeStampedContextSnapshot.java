package com.ixdaro.activepivot.core.impl.private_.context.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dedicated context snapshot containing a timestamp.
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class TimeStampedContextSnapshot extends ContextSnapshot {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Timestamp of the snapshot in nanoseconds.
	 */
	private long nanoTimestamp;

	/**
	 * Constructor.
	 * 
	 * @param valuesMap the map mapping values to their key
	 * @param nanoTimestamp the timestamp of the snapshot
	 */
	public TimeStampedContextSnapshot(final Map<Class<? extends IContextValue>, IContextValue> valuesMap,
			final long nanoTimestamp) {
		// Lombok's equals and hashCode with callSuper = false compare only nanoTimestamp, not the
		// values passed here.
		super(valuesMap);
		this.nanoTimestamp = nanoTimestamp;
	}

	/**
	 * Default constructor.
	 */
	public TimeStampedContextSnapshot() {
		// nanoTimestamp stays 0 here.
		super();
	}
}
