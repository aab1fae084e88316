package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;

/**
 * This object is responsible to receive data change notifications and make modifications to
 * {@link IAggregateProviderBase}.
 *
 */
public interface IAggregateCollector {
	/**
	 * Notifies the collector that data change without information about changes occurred. This will
	 * trigger a re-evaluation of aggregates at recorded locations. This method is intentionally
	 * <em>NOT</em> asynchronous to avoid iterating over its record twice.
	 */
	default void dataChanged() {
		// By default batch-free re-evaluation is refused; only collectors that override this
		// method support it.
		throw new UnsupportedOperationException("This collector does not supports data change without data streaming : " + this);
	}

	/**
	 * Contribute the specified records to all underlying {@link IAggregateProviderVersion}.
	 *
	 * @param contributions The records to contribute.
	 * @throws ContributionException {@link MultidimensionalException} or {@link ConsistencyException} or
	 *                               {@link ArrayIndexOutOfBoundsException}
	 */
	void contribute(IFactContributionHolder contributions) throws ContributionException;

	/**
	 * Contribute the specified aggregates to all underlying {@link IAggregateProviderVersion}.
	 *
	 * @param contributions The records to contribute.
	 */
	void contribute(IAggregatedContributionHolder contributions);

	/**
	 * Delete all the records matching the specified {@link ICondition}.
	 *
	 * @param removeWhere an {@link AggregateRemoveWhereHolder}
	 */
	void removeWhere(AggregateRemoveWhereHolder removeWhere);

	/** Empty the {@link IAggregateProviderVersion stored aggregates}. */
	void truncate();

	/**
	 * @return <code>true</code> if no records have been added to this {@link IAggregateCollector}
	 */
	boolean isEmpty();

	/**
	 * Whether any of the underlying {@link IAggregateProviderBase} did overflow during the
	 * aggregation.
	 *
	 * @return <code>true</code> if one or several underlying {@link IAggregateProviderBase} did
	 * overflow
	 */
	boolean hasOverflowed();

	/**
	 * @return the transaction this collector belongs to.
	 */
	IAggregateProviderTransaction getTransaction();

	/**
	 * Marker type with no methods; implementations pass their own expansion state through it.
	 */
	interface IAggregateCollectorExpansionContext {
	}

}
