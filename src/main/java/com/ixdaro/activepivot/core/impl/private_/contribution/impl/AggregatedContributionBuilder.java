package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.FixedLengthIntegerArrayDictionary;

/** Builder that generates an {@link IAggregatedContributionHolder}. */
public class AggregatedContributionBuilder {

	/** Id of the partition this contribution belongs to. */
	private final int partitionId;

	/** Points involved in the contribution. */
	private final IFixedLengthIntegerArrayDictionary points;

	/** Contribution aggregates. */
	private final IAggregateStore aggregates;

	/** Contribution timestamp. */
	private final ITimestamp contributionTimestamp;

	/** Binding copying values from the source aggregate store; released on build. */
	private IAggregateStoreBinding bindingsFromSource;

	public AggregatedContributionBuilder(
			int partitionId,
			int pointLength,
			ITimestamp timestamp,
			IAggregateStore sourceAggregateStore) {
		this.partitionId = partitionId;
		this.points = new FixedLengthIntegerArrayDictionary(pointLength);
		this.contributionTimestamp = timestamp;

		// The new store is spawned from the source store with the same transient setting, so the
		// binding can copy values between the two.
		this.aggregates = sourceAggregateStore.spawn(sourceAggregateStore.isTransient());
		this.bindingsFromSource = aggregates.bindAggregates(sourceAggregateStore);

	}

	/**
	 * Contributes the given point and value into the aggregate holder.
	 *
	 * @param point Contributed point.
	 * @param sourceIndex Position of the value within the source store.
	 */
	public void contributePointAndValue(int[] point, int sourceIndex) {
		final long posWithFlags = this.points.mapWithFlags(point);
		// The point's position in the dictionary is taken from the packed result of mapWithFlags.
		final int position = Bits.unpack2(posWithFlags);
		/*
		 * Ensures the aggregate store is large enough to hold the value at the point's position.
		 */
		this.aggregates.ensureCapacity(position + 1);
		this.bindingsFromSource.copy(sourceIndex, position);
		// The assertion checks a flag bit in the packed result of mapWithFlags.
		assert Bits.isSet(posWithFlags, 17179869184L);
	}

	public IAggregatedContributionHolder build() {
		// The binding is dropped on build, so calling contributePointAndValue after build throws
		// NullPointerException.
		this.bindingsFromSource = null;
		return new SimpleAggregatedContributionHolder(
				this.partitionId,
				this.points,
				this.aggregates,
				this.contributionTimestamp);
	}

}
