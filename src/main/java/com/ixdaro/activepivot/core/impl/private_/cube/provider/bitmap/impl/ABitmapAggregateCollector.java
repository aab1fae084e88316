package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.private_.contribution.AContributionTaskWithLock;
import com.ixdaro.activepivot.core.impl.private_.contribution.IContributionTask;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateCollector;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.array.impl.ChunkArray;
import com.ixdaro.tech.chunks.internal.column.impl.MultiColumnarTableWrapper;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleTimestamp;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayVersion;

import gnu.trove.TIntCollection;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.StampedLock;

/**
 * An {@link IAggregateCollector} for the {@link AIndexedAggregateProviderTransaction}.
 *
 * @param <IndexT> type of the index of the provider
 */
public abstract class ABitmapAggregateCollector<IndexT extends IBitmapIndex>
		extends AAggregateCollector<
				AIndexedAggregateProviderBase<IndexT>,
				ABitmapAggregateCollector<IndexT>,
				AIndexedAggregateProviderTransaction<IndexT>> {

	/** Points impacted by the transaction. */
	protected final TIntCollection impactedPoints = new TIntHashSet();

	/**
	 * Bitmap of {@link #impactedPoints}. Built in {@link #prepareCommit(IEpoch)}.
	 */
	protected IBitmap impactedPointsBitmap;

	/**
	 * Create a default instance based on the provided {@link AIndexedAggregateProviderTransaction}.
	 *
	 * @param transaction The Aggregate Provider transaction to base this collector on.
	 */
	protected ABitmapAggregateCollector(final AIndexedAggregateProviderTransaction<IndexT> transaction) {
		super(transaction);
	}

	/**
	 * This visits the impacted points in no set order, since the backing collection is a hash set.
	 */
	public void forEachPoint(final TIntProcedure procedure) {
		this.impactedPoints.forEach(procedure);
	}

	/**
	 * Adds a point that was impacted by the transaction.
	 *
	 * @param point the point
	 */
	public void addImpactedPoint(final int point) {
		// Adding a point that is already present has no effect because the collection is a set.
		this.impactedPoints.add(point);
	}

	@Override
	public boolean isEmpty() {
		// A remove-all transaction is never empty, even when no point was recorded, because it
		// still changes every aggregate.
		return this.impactedPoints.isEmpty() && !this.transaction.isRemoveAll();
	}

	@Override
	public boolean hasOverflowed() {
		// A remove-all counts as overflow, so callers treat the change as global rather than a
		// per-point list.
		return this.transaction.isRemoveAll();
	}

	public void setAllPointsAsImpacted() {
		final AIndexedAggregateProviderBase<IndexT> base = this.transaction.getBase();
		// Only points that currently map to an aggregate, that is, whose value is not the
		// mapping's empty value, are marked. Points with no aggregate row are skipped.
		final IIntegerArrayVersion mapping = base.pointToAggregateMapping.getMostRecentVersion();
		final int emptyValue = mapping.getEmptyValue();
		for (int point = 0; point < mapping.size(); point++) {
			if (mapping.getValue(point) != emptyValue) {
				addImpactedPoint(point);
			}
		}
	}

	/**
	 * Map the values of the view event to the target cube (eg: map then to the right rows in the
	 * master cube).
	 *
	 * @param contributions The holder of contributions to the view.
	 */
	@Override
	public void contribute(final IFactContributionHolder contributions) {
		// Any failure in mapping, binding or contributing is rewrapped with the provider partition
		// and the database partition.
		try {
			// map contributions
			final long[] pointToContributionMappings = mapContributionsWithErrorHandling(contributions);

			// prepare the bindings
			final ContributionBindings contributionBindings = bindTargetToSource(contributions);

			// perform contributions
			contributeValues(contributions, pointToContributionMappings, contributionBindings);
		} catch (final Exception e) {
			final AIndexedAggregateProviderBase<IndexT> providerBase = this.transaction.getBase();
			final ProviderCoordinate providerCoordinate = providerBase.getProviderCoordinate();
			final int providerPartitionId = providerBase.partitionId;
			throw new ContributionException(
					"Partition %s of Aggregate Provider %s failed to contribute facts from underlying database partition %s."
							.formatted(
									providerPartitionId, providerCoordinate, contributions.getPartitionId()
							),
					e
			);
		}
	}

	/**
	 * Map the values of the view event to the target cube (eg: map then to the right rows in the
	 * master cube).
	 *
	 * @param update The holder of contributions to the view.
	 */
	@Override
	public void contribute(final IAggregatedContributionHolder update) {
		try {
			// map contributions
			final long[] pointToContributionMappings = mapContributionsWithErrorHandling(update);

			// prepare the bindings
			final ContributionBindings contributionBindings = bindTargetToSource(update);

			// perform contributions
			contributeValues(update, pointToContributionMappings, contributionBindings);
		} catch (final Exception e) {
			final AIndexedAggregateProviderBase<IndexT> providerBase = this.transaction.getBase();
			final ProviderCoordinate providerCoordinate = providerBase.getProviderCoordinate();
			final int providerPartitionId = providerBase.partitionId;
			throw new ContributionException(
					"Partition %s of Aggregate Provider %s failed to aggregates facts from underlying database partition %s."
							.formatted(
									providerPartitionId, providerCoordinate, update.getPartitionId()
							),
					e
			);
		}
	}

	/**
	 * Maps the contributions of the holder, wrapping any failure in a {@link ContributionException}.
	 *
	 * @param holder the holder of the contributions to map
	 * @return the mappings computed by {@link #mapContributions(IPointList, int)}
	 */
	private long[] mapContributionsWithErrorHandling(final IContributionHolder<?> holder) {
		try {
			// Only the mapping step is wrapped here. Binding and contribution failures are wrapped
			// elsewhere.
			return mapContributions(holder.getPoints(), holder.size());
		} catch (final Exception e) {
			throw new ContributionException(
					"Failure to map database contributions to the appropriate rows in the provider's point index.",
					e
			);
		}
	}

	/**
	 * Compute the map between all positions in the database and the position in the cube in the
	 * provider.
	 *
	 * @param points the points of the database contributions to be mapped with the target.
	 * @param size the number of contributions.
	 * @return a map between the rows containing the coordinates of the contributing value in the
	 * database and the rows of the due contribution in the provider.
	 */
	protected abstract long[] mapContributions(IPointList points, int size);

	/**
	 * Effectively bind the columns of de destination store with the contribution values to first
	 * column.
	 *
	 * @param contributions the actual contributions
	 * @return the column bindings
	 */
	private ContributionBindings bindTargetToSource(final IFactContributionHolder contributions) {
		// get the store of the destination
		final AggregateStore providerAggregateStore =
				this.transaction.getBase().aggregateStore;

		// create the binding
		final IColumnarTable contributedFacts = contributions.getValues();
		final IAggregateStoreBinding binding = providerAggregateStore.bindSource(contributedFacts);
		return ContributionBindings.create(providerAggregateStore, binding);
	}

	/**
	 * Effectively bind the columns of de destination store with the contributed aggregate to first
	 * column.
	 *
	 * @param update the actual contributions
	 * @return the column bindings
	 */
	private ContributionBindings bindTargetToSource(final IAggregatedContributionHolder update) {
		// get the store of the destination
		final IAggregateStore aggregateStore =
				this.transaction.getBase().aggregateStore;

		// create the binding
		final IColumnarTable contributedData = getContributionWithTimestamp(update);
		final IAggregateStoreBinding binding = aggregateStore.bindAggregates(contributedData);
		return ContributionBindings.create(aggregateStore, binding);
	}

	/**
	 * @param update The aggregated contribution holder from which the aggregates comes
	 * @return The updates aggregates, along with their timestamp
	 */
	protected IColumnarTable getContributionWithTimestamp(final IAggregatedContributionHolder update) {
		// The timestamp is added as an extra single-column table beside the values, so the
		// aggregate binding can see the update's timestamp on every row.
		final IColumnarTable timestampTable = ChunkArray.singleColumn(
				new ChunkSingleTimestamp(update.getTimestamp()),
				"update.TIMESTAMP"
		);
		return new MultiColumnarTableWrapper(update.getValues(), timestampTable);
	}

	/**
	 * Populate the provider's column stores.
	 *
	 * @param contributionHolder The holder of the values coming from the View Event System.
	 * @param pointToContributionMappings mappings between the values in the provider pointIndex and the contribution holder. Consists of provider point index rows,
	 *        packed in 32 bits on the 32 high weight bits and contribution rows, in the 32 low weight bits of each `long`.
	 * @param contributionBindings The columns of the aggregate store to contribute to, most commonly, all the primary measures.
	 */
	private void contributeValues(
			final IContributionHolder<?> contributionHolder,
			final long[] pointToContributionMappings,
			final ContributionBindings contributionBindings
	) {
		@SuppressWarnings("unchecked")
		final AIndexedAggregateProviderTransaction<IndexT> transaction =
				this.transaction;
		// A transaction implicitly requires the lock to be held by a single thread which should be enforced here
		if (transaction.transactionLock.tryLock()) {
			final long[] aggRowsMappings;
			try {
				// Create a new row in the column stores, without populating but compute the mapping
				aggRowsMappings = assignTargetRowsAndCount(pointToContributionMappings, contributionBindings.getCountBinding(), contributionBindings.getSelfCountBinding());

				// create one contribution task to contribute to each column in the aggregate provider
				final List<IContributionTask> contributionTasks = createContributionTasks(
						pointToContributionMappings,
						contributionBindings,
						aggRowsMappings
				);

				// actually perform the contributions
				performContributions(contributionHolder, contributionTasks);
			} finally {
				transaction.transactionLock.unlock();
			}
		} else {
			final AIndexedAggregateProviderBase<IndexT> providerBase = transaction.getBase();
			final int providerPartitionId = providerBase.partitionId;
			final ProviderCoordinate providerCoordinate = providerBase.getProviderCoordinate();
			throw new IllegalStateException(
					"The current thread requires the lock on the transaction on provider %s partition %s, but another thread currently holds this lock."
							.formatted(
									providerCoordinate, providerPartitionId
							)
			);
		}
	}

	/**
	 * Effectively perform the attempted contributions. This method identifies the particular contribution that compromises the epoch.
	 *
	 * @param contributionHolder The points + values source data containing aggregation for this contribution.
	 * @param contributionTasks The contribution to all columns for a given epoch. This may consist of concurrent operation, thus requires a full lock.
	 * @throws ContributionException A failure to actually contribute value to the point/epoch.
	 */
	private void performContributions(
			final IContributionHolder<?> contributionHolder,
			final List<IContributionTask> contributionTasks
	) {
		for (int taskIndex = 0; taskIndex < contributionTasks.size(); taskIndex++) {
			// Task b comes from binding b + 1, because binding 0 is the count, which
			// assignTargetRowsAndCount has already handled. Adding 1 therefore finds the measure
			// name in the count-first column list. For example, task 0 maps to column 1, the first
			// measure.
			final int throwingMeasureIndexInProvider = taskIndex + 1; // bindings start on first measure's, not count
			@SuppressWarnings("unchecked")
			final AggregateStore providerAggregateStore = this.transaction.getBase().aggregateStore;
			final List<String> providerColumnNamesWithCountFirst = extractColumnNames(providerAggregateStore);
			final String measureName = providerColumnNamesWithCountFirst.get(throwingMeasureIndexInProvider);
			try {
				final IContributionTask task = contributionTasks.get(taskIndex);
				// The transaction lock ensures there is no real parallelism here, so the task must be performable immediately.
				if (!task.tryPerform()) {
					/*
					 * Thrown _before_ laying down aggregates in the store of the faulty column.
					 */
					throw new IllegalStateException(
							"Aggregate Provider Contribution Task for measure %s could not be performed immediately. Another thread unexpectedly holds that column's lock"
									.formatted(measureName)
					);
				}
			} catch (final PointAggregationException pointAggregationException) {
				throwSpecificErrorForContribution(
						contributionHolder, pointAggregationException, providerAggregateStore, measureName
				);
			} catch (final Exception e) {
				throw new ContributionException(e);
			}
		}
	}

	/**
	 * Throw a clear and informative error describing a contribution to the Aggregate Provider that failed, with information to know the faulty column, rows.
	 *
	 * @param contributionHolder The points + values source data containing aggregation for this contribution.
	 * @param pointAggregationException The details about the aggregation resulting in an Exception.
	 * @param providerAggregateStore The store of the provider that is being affected.
	 * @param measureName The name of the measure for which an aggregation could not be performed.
	 */
	private void throwSpecificErrorForContribution(
			final IContributionHolder<?> contributionHolder,
			final PointAggregationException pointAggregationException,
			final AggregateStore providerAggregateStore,
			final String measureName
	) {
		final Map<String, Object> stateOfProviderBeforeTransaction = new HashMap<>();
		// The row before the transaction is read from every store column so its values can be
		// reported beside the failing row.
		final int previousRow = pointAggregationException.getPreviousRowInAggregateProvider();
		for (final String columnName: providerAggregateStore.getColumnNames()) {
			final int columnIndex = providerAggregateStore.getColumnIndex(columnName);
			final Object value = providerAggregateStore.read(previousRow, columnIndex);
			stateOfProviderBeforeTransaction.put(columnName, value);
		}

		final Map<String, Object> stateOfProviderAtFailure = new HashMap<>();
		final int newRow = pointAggregationException.getNewRowInAggregateProvider();
		for (final String columnName: providerAggregateStore.getColumnNames()) {
			final int columnIndex = providerAggregateStore.getColumnIndex(columnName);
			final Object value = providerAggregateStore.read(newRow, columnIndex);
			stateOfProviderAtFailure.put(columnName, value);
		}

		// The contributing line is read from the holder's values, not from the timestamp-wrapped
		// table, so only the database columns are shown.
		final IColumnarTable contributedValues = contributionHolder.getValues();
		final Map<String, Object> databaseLineBeingAggregated = new HashMap<>();
		final int rowInContributedValues = pointAggregationException.getRowInContributedValues();
		for (final String columnName: contributedValues.getColumnNames()) {
			final int columnIndex = contributedValues.getColumnIndex(columnName);
			final Object value = contributedValues.read(rowInContributedValues, columnIndex);
			databaseLineBeingAggregated.put(columnName, value);
		}

		final IInternalHierarchicalMapping providerHierarchicalMapping =
				this.transaction.getBase().getHierarchicalMapping();
		// The failing point-index row is turned back into a location so the message names a cube
		// location that can be drilled through.
		final IPointList providerPointList = getBase().getPointIndex();
		final int rowInAggregateProviderPointIndex = pointAggregationException.getRowInAggregateProviderPointIndex();
		final int[] providerPointCoordinates = providerPointList.readCoordinates(rowInAggregateProviderPointIndex);
		final ILocation providerPointLocation = providerHierarchicalMapping.pointToLocation(providerPointCoordinates);
		final String contributionLocationInProvider =
				LocationUtil.printLocation(providerPointLocation, providerHierarchicalMapping);
		throw new ContributionException(
				"""
				Failure to contribute measure %s for provider aggregate %s.

				Contributing point in the database: %s.

				Provider state before transaction: %s.

				State at failure: %s.

				Multiple columns may have successfully been aggregated before this failure: the State at failure entry acts as a helper but may contain values that are difficult to explain.
				Upon successful rollback of this transaction, it is possible to find out the exact database entry responsible for this failure, through uses of Drillthrough at the location of the point printed here, and through uses of the context value %s to bypass the use of this partial provider.
				"""
						.formatted(
								measureName,
								contributionLocationInProvider,
								databaseLineBeingAggregated,
								stateOfProviderBeforeTransaction,
								stateOfProviderAtFailure,
								IQueryExecution.class.getSimpleName()
						),
				pointAggregationException
		);
	}

	/**
	 * Creates the contribution tasks responsible for adding the result of each measure aggregation for each unique (point, epoch)
	 *
	 * @param pointToContributionMappings Mappings between the Provider Point Index intf and the Aggregation Holder. Points are packed on 32 bits up, Contribution on
	 *        the 32 bits below.
	 * @param contributionBindings An optimized way to aggregate the contribution to the appropriate provider store with a single call.
	 * @param aggRowsMappings Mappings of the intf's AggregateStore for a given Epoch.
	 * @return The meaningful contributions to each measure.
	 */
	private List<IContributionTask> createContributionTasks(
			final long[] pointToContributionMappings,
			final ContributionBindings contributionBindings,
			final long[] aggRowsMappings
	) {
		@SuppressWarnings("unchecked")
		final int aggBaseSize = this.transaction.initialStoreSize;
		final IAggregationBinding[] columnBindings = contributionBindings.columnBindings();
		final IAggregationBinding[] selfColumnBindings = contributionBindings.selfColumnBindings();
		final int numBindings = columnBindings.length;

		// The count binding (index 0) is handled separately, one task per measure column
		final List<IContributionTask> contributionTasks = new ArrayList<>();
		// The loop starts at 1 to skip the count binding. The count was written while rows were
		// assigned, so a task for it here would add it a second time.
		for (int b = 1; b < numBindings; b++) {
			final IAggregationBinding columnBinding = columnBindings[b];
			final IAggregationBinding selfColumnBinding = selfColumnBindings[b];
			contributionTasks.add(new AggregateStoreContributionTask(
					aggRowsMappings,
					pointToContributionMappings,
					aggBaseSize,
					columnBinding,
					selfColumnBinding,
					this.transaction.aggregateStoreColumnsLock.get(b)
			));
		}
		// The list is unmodifiable because it is only read in index order by performContributions.
		return Collections.unmodifiableList(contributionTasks);
	}

	/**
	 * Process the result of the contribution to a {@code point} for a particular {@code measure}.
	 *
	 * @param pointIndexRow Row of the contributed point in the pointIndex of the intf currently being updated
	 * @param contributionRow Row of the the contribution in the ContributionHolder
	 * @param contributionBinding The binding to apply for this particular measure.
	 */
	protected abstract void contributeToColumn(
			int aggBaseSize,
			int pointIndexRow,
			int contributionRow,
			int previousRowInAggregateProvider,
			int newRowInAggregateProvider,
			IAggregationBinding contributionBinding,
			IAggregationBinding selfColumnBinding
	);

	/**
	 * Prepares the iteration on the new epoch upon initial values. In order to not bust the store while computing new value, we want to store the initial values in a new
	 * epoch. This method initializes the new epoch with the initial contributions.
	 *
	 * @param pointToContributionMapping Point to Contribution mapping of rows
	 * @param countBinding Binding for the count measure
	 * @return Mapping between the row of a point to the row of the base epoch (first epoch) for a given monitoring point
	 */
	private long[] assignTargetRowsAndCount(
			final long[] pointToContributionMapping,
			final IAggregationBinding countBinding,
			final IAggregationBinding selfCountBinding
	) {
		// The fence is held for the whole row assignment and released in finally, so it is
		// released on failure as well.
		final Object fence = acquireFence();
		try {
			return unsafeAssignTargetRowsAndCount(pointToContributionMapping, countBinding, selfCountBinding);
		} catch (final Exception e) {
			throw new ContributionException(
					"Failure to contribute to a new row in the provider's aggregate store for this transaction's new epoch.",
					e
			);
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Internal method for {@link #assignTargetRowsAndCount(long[], IAggregationBinding, IAggregationBinding)} that is called while the fence is held.
	 *
	 * @param pointToContributionMapping Point to Contribution mapping of rows
	 * @param countBinding Binding for the count measure
	 * @return Mapping between the row of a point to the row of the base epoch (first epoch) for a given monitoring point
	 */
	protected abstract long[] unsafeAssignTargetRowsAndCount(
			final long[] pointToContributionMapping,
			final IAggregationBinding countBinding,
			final IAggregationBinding selfCountBinding
	);

	protected void prepareCommit(final IEpoch epoch) {
		if (!this.impactedPoints.isEmpty()) {
			// The points are sorted so the bitmap is filled in ascending order. With no impacted
			// points no bitmap is built and the field keeps its previous value, which may be null.
			final int[] points = this.impactedPoints.toArray();
			Arrays.sort(points);
			this.impactedPointsBitmap = getBase()
					.bitmapMatcher
					.createBitmap();
			for (final int point : points) {
				this.impactedPointsBitmap.set(point);
			}
		}
	}

	private List<String> extractColumnNames(final IAggregateStore store) {
		final List<String> columnNames = new ArrayList<>(store.getColumnNames());
		final int countColumnIdx = store.getCountColumnIndex();
		// This reorders the names so the count comes first, the same swap extractColumnBindings
		// makes. It keeps name positions aligned with binding positions. For example, with count
		// at index 2, [a, b, count] becomes [count, b, a].
		if (countColumnIdx != 0) {
			final String temp = columnNames.get(0);
			columnNames.set(0, columnNames.get(countColumnIdx));
			columnNames.set(countColumnIdx, temp);
		}
		return columnNames;
	}

	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(final Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * Tasks to apply (contribute to the old version of the {@link AggregateStore} if necessary and contribute to the newly created version, with all information needed to
	 * combine the results without cumbersome search of particular rows.
	 *
	 */
	protected class AggregateStoreContributionTask extends AContributionTaskWithLock {
		/** Mapping of rows from the point index to the rows in the target {@link AggregateStore}. */
		protected final long[] aggRowsMappings;
		/** Mapping between the provider's pointIndex row and the contributor's provider row. */
		protected final long[] pointToContributionMappings;
		/** The size of the aggregates in the base intf for a given epoch. */
		protected final int aggBaseSize;
		/** The binding that will be used to target the columns. */
		protected final IAggregationBinding columnBinding;
		/** The binding that will be used to target the columns in the self store. */
		protected final IAggregationBinding selfColumnBinding;

		/**
		 * Constructor that initialises everything.
		 *
		 * @param aggRowsMappings mappings between the rows in the points index and the target epoch created for the purpose of this transaction
		 * @param pointToContributionMappings mappings between the contributions and the corresponding points.
		 * @param aggBaseSize size of the store in the latest epoch
		 * @param columnBinding binding to the column that will be updated by this task
		 * @param selfColumnBinding binding of the same column in the self {@link AggregateStore}
		 * @param bindingLock lock of the column updated by this task
		 */
		public AggregateStoreContributionTask(
				final long[] aggRowsMappings,
				final long[] pointToContributionMappings,
				final int aggBaseSize,
				final IAggregationBinding columnBinding,
				final IAggregationBinding selfColumnBinding,
				final StampedLock bindingLock
		) {
			super(bindingLock);
			this.aggRowsMappings = aggRowsMappings;
			this.pointToContributionMappings = pointToContributionMappings;
			this.aggBaseSize = aggBaseSize;
			this.columnBinding = columnBinding;
			this.selfColumnBinding = selfColumnBinding;
		}

		@Override
		protected void doPerform() {
			final int contributionCount = this.pointToContributionMappings.length;
			final Object fence = acquireFence();
			try {
				for (int i = 0; i < contributionCount; i++) {
					final long remapping = this.aggRowsMappings[i];
					final long pointToContribution = this.pointToContributionMappings[i];
					// Each mapping entry packs two rows into one long: the high 32 bits hold the
					// provider point-index row and the low 32 bits hold the row in the contributed
					// values. For example, (5L << 32) | 2 means point row 5 and contribution row
					// 2.
					final int rowInAggregateProviderPointIndex = Bits.unpack1(pointToContribution);
					final int rowInContributedValues = Bits.unpack2(pointToContribution);
					// The entry at the same index in aggRowsMappings gives the aggregate-store
					// rows for this contribution. The high half is the row before the transaction
					// and the low half is the row in the new epoch. Both arrays must have the same
					// length and order.
					final int previousRowInAggregateProvider = Bits.unpack1(remapping);
					final int newRowInAggregateProvider = Bits.unpack2(remapping);

					try {
						// Update the aggregate matching the point
						contributeToColumn(
								this.aggBaseSize,
								rowInAggregateProviderPointIndex,
								rowInContributedValues,
								previousRowInAggregateProvider,
								newRowInAggregateProvider,
								this.columnBinding,
								this.selfColumnBinding
						);
					} catch (final Exception aggregationException) {
						// The point and store rows are recorded so a higher level can rebuild the
						// failing context. The fence is still released by the enclosing finally.
						throw new PointAggregationException(
								rowInAggregateProviderPointIndex,
								rowInContributedValues,
								previousRowInAggregateProvider,
								newRowInAggregateProvider,
								"Failure to contribute a particular value to the aggregate provider.",
								aggregationException
						);
					}
				}
			} finally {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The bindings to the contributed data and to the store itself, with the Count binding always first.
	 */
	private record ContributionBindings(IAggregationBinding[] columnBindings, IAggregationBinding[] selfColumnBindings) {

		/**
		 * This relies on create having moved the count binding to index 0.
		 */
		public IAggregationBinding getCountBinding() {
			return this.columnBindings[0];
		}

		public IAggregationBinding getSelfCountBinding() {
			return this.selfColumnBindings[0];
		}

		public static ContributionBindings create(final IAggregateStore destinationStore,
				final IAggregateStoreBinding storeBinding) {
			final int countColumnIndex = destinationStore.getCountColumnIndex();
			final IAggregationBinding[] columnBindings = extractColumnBindings(countColumnIndex, storeBinding);
			// create the bindings to the self store
			final IAggregateStoreBinding selfBindings = destinationStore.bindAggregates(destinationStore);
			final IAggregationBinding[] selfColumnBindings = extractColumnBindings(countColumnIndex, selfBindings);
			return new ContributionBindings(columnBindings, selfColumnBindings);
		}
	}

	/**
	 * Extract the column bindings from the {@link IAggregateStoreBinding}, making sure the AggregateStore's count column match the local expectation of starting with Count.
	 *
	 * @param countColumnIdx The index of the count in an AggregateStore.
	 * @param storeBinding The {@link IAggregateStoreBinding} to take the column bindings from.
	 * @return The array of bindings, starting with count | measure #1 | measure #2.
	 */
	protected static IAggregationBinding[] extractColumnBindings(
			final int countColumnIdx,
			final IAggregateStoreBinding storeBinding
	) {
		final IAggregationBinding[] bindings = storeBinding.getColumnBindings().clone();
		// The swap is made on a clone so the array held by the store binding is left as it was.
		// Index 0 is the count after the swap, which getCountBinding and the task loop both rely
		// on. The other measures keep their order only when the count was already at index 0.
		if (countColumnIdx != 0) {
			final IAggregationBinding temp = bindings[0];
			bindings[0] = bindings[countColumnIdx];
			bindings[countColumnIdx] = temp;
		}

		return bindings;
	}
}
