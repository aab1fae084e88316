package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.core.api.time.ITimestamp;

/**
 * Represents a set of tuples to feed the {@link IActivePivot} with.
 *
 * In addition to the common behavior, {@link IAggregatedContributionHolder} is also associated to a {@link #getTimestamp() timestamp}.
 *
 */
public interface IAggregatedContributionHolder extends IContributionHolder<IAggregateStore> {

	/**
	 * Returns the timestamp of the records of the holder.
	 *
	 * @return The timestamp
	 */
	ITimestamp getTimestamp();
}
