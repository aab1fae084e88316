package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.LevelDomainDictionaryKey;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.concurrency.internal.timing.impl.StopWatch;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import java.util.concurrent.locks.StampedLock;

/**
 * Contribution task that fetches contribution data from a pre-aggregated table.
 *
 */
public class PreAggregatedHierarchyContributionTask extends AHierarchyContributionTask {

	/** Dictionary containing the values of the needed dimensions/levels */
	final IFixedLengthIntegerArrayDictionary contributionsDictionary;
	/** Column containing the size of each contribution */
	final IColumn<?> contributionCountsColumn;
	/** Length of a point in the dictionary */
	final int pointLength;
	/** Provider of dictionaries */
	final IDomainDictionaryProvider dictionaryProvider;

	/**
	 * Determines a {@link PreAggregatedHierarchyContributionTask task} that contributes data fetched
	 * from a pre-aggregated table.
	 *
	 * @param collectorLock A lock protecting the hierarchy collector to guarantee thread safety
	 * @param transaction hierarchy to update
	 * @param pointAggregateStore Pre-aggregated contributions
	 * @param countColumnIndex Index of the column containing the number of contributions in the
	 *          pre-aggregated table.
	 * @param dictionaryProvider Provider of dictionaries gathering all the domain members
	 */
	public PreAggregatedHierarchyContributionTask(
			StampedLock collectorLock,
			IHierarchyTransaction transaction,
			IPointAggregateStore pointAggregateStore,
			int countColumnIndex,
			IDomainDictionaryProvider dictionaryProvider) {
		super(collectorLock, transaction);

		// The point length must equal the number of levels whose classification is not "All",
		// since doPerform reads exactly one coordinate per such level from this array.
		this.pointLength = pointAggregateStore.getPoints().getPointLength();
		this.contributionsDictionary = pointAggregateStore.getPoints();
		// Row position in the aggregates column is assumed to match point position in the points
		// dictionary, so both are read with the same index.
		this.contributionCountsColumn = pointAggregateStore.getAggregates().getColumn(countColumnIndex);
		this.dictionaryProvider = dictionaryProvider;
	}

	@Override
	protected void doPerform() throws ContributionException {

		// Only the added delta is filled here; this task never removes members.
		final IHierarchyCollector addCollector = this.transaction.getAddedDelta();

		// Retrieve timer name.
		final String timer = MultiVersionCube.getTimer(addCollector.getHierarchyInfo());
		// The finally block stops the timer even when a dictionary lookup or contribution throws,
		// so the timer is never left running.
		try {
			// Start the timer.
			StopWatch.get().start(timer);

			/*
			 * A coordinates dictionary doesn't exist for levels of "All" classification type, so the
			 * point coordinates only cover the dictionarized levels.
			 */

			// The members path cache to avoid allocating multiple arrays
			final Object[] membersPathCache = new Object[addCollector.getLevels().size()];
			// The array used to retrieve point coordinates
			final int[] coordinates = new int[this.pointLength];

			// The dictionaries associated to the levels (null for "All" levels)
			@SuppressWarnings({ "unchecked", "rawtypes" })
			final IDictionary<Object>[] dictionaries = getCollectedDictionaries(addCollector, dictionaryProvider);

			// For each point
			for (int position = 0; position < this.contributionsDictionary.size(); position++) {
				// Fill the coordinates array
				this.contributionsDictionary.transferCoordinates(position, coordinates);

				// start at 0 (array of coordinates)
				int j = 0;
				// For each member
				for (int i = 0; i < membersPathCache.length; i++) {
					// Append "All" member if needed
					if (dictionaries[i] != null) {
						// Get the domain member from the dictionary
						membersPathCache[i] = dictionaries[i].read(coordinates[j]);
						// Increment as it corresponds to the number of dictionarized levels
						j++;
					} else {
						// "All" levels have no dictionary and no coordinate, so j is not advanced
						// and the next dictionarized level still reads the right coordinate. For
						// levels [All, A, B] and coordinates [3, 7], the path is ["AllMember",
						// A.read(3), B.read(7)].
						membersPathCache[i] = "AllMember";
					}
				}
				// Contribute members
				addCollector.contributeMember(membersPathCache, getContributionCount(position));
			}
		} finally {
			// Stop the timer.
			StopWatch.get().stop(timer);
		}
	}

	/**
	 * @param addCollector Hierarchy collector
	 * @param dictionaryProvider Provider to fetch the dictionaries
	 * @return All the dictionaries at all levels (null if the level is "All" classified)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IDictionary<Object>[] getCollectedDictionaries(IHierarchyCollector addCollector, final IDomainDictionaryProvider dictionaryProvider) {
		// The result is ordered like the collector's levels, so index i here matches index i of
		// the members path built in doPerform.
		return addCollector.getLevels()
				.stream()
				.map(lvl -> {
					if (lvl.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
						// The level is "All" classified, there's no dictionary, just return null
						return null;
					}
					// A missing dictionary for a non-"All" level is treated as a setup error and
					// fails the whole contribution with IllegalStateException.
					return (IDictionary) dictionaryProvider.getDictionary(LevelDomainDictionaryKey.of(lvl.getIdentifier()))
							.orElseThrow(() -> new IllegalStateException("Dictionary should have been created at pivot creation."));
				})
				.toArray(size -> ArrayUtil.genericArray(IDictionary.class, size));
	}

	/**
	 * @param position Position of the point in the dictionary
	 * @return the contribution count of the point at given position.
	 */
	private long getContributionCount(final int position) {
		// The count is read as a long whatever the column's stored type; the column is expected to
		// support readLong.
		return this.contributionCountsColumn.readLong(position);
	}

}
