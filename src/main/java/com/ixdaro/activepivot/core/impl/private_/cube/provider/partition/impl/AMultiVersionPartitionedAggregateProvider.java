/*
 * Aggregates across partitions held in the base's `AtomicReferenceArray`, where each slot is an
 * independent multi-version provider or null. New transactions start from the epoch of the most
 * recent version and carry a record filter. That filter is derived from the base's per-level
 * filters and ANDs one condition per filtered level. Compression and rebuild fan out to every
 * non-null slot, grouping work by the pool assigned to the slot index. A rebuild patches the
 * partition slot of each global version in place after the partition rebuilds. The monitoring
 * methods expose capacity, allocated count and one child per monitorable partition.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Common implementation for {@link IMultiVersionAggregateProvider}.
 *
 */
public abstract class AMultiVersionPartitionedAggregateProvider<
		BaseT extends APartitionedAggregateProviderBase,
		VersionT extends APartitionedAggregateProviderVersion<VersionT, BaseT>>
		extends AMultiVersionGlobalAggregateProvider<BaseT, VersionT>
		implements
		IMonitoredComponent,
		IRebuildable<APartitionedAggregateProviderVersion<VersionT, BaseT>> {

	/**
	 * Constructor.
	 *
	 * @param base The {@link APartitionedAggregateProviderBase}.
	 */
	protected AMultiVersionPartitionedAggregateProvider(final BaseT base) {
		super(base);
	}

	/**
	 * Constructor with an initial epoch.
	 *
	 * @param base         The {@link APartitionedAggregateProviderBase}.
	 * @param initialEpoch The initial {@link IEpoch epoch}.
	 */
	protected AMultiVersionPartitionedAggregateProvider(final BaseT base, final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected APartitionedAggregateProviderTransaction<?> createNewTransaction() {
		// The transaction's base epoch is the newest version's epoch, and its filter is rebuilt
		// from the base's current filters on every call.
		final IEpoch currentEpoch = getMostRecentVersion().getEpoch();
		return createNewTransaction(
				currentEpoch,
				buildPredicate(this.base.getFilters())
		);
	}

	protected abstract APartitionedAggregateProviderTransaction<?> createNewTransaction(
			IEpoch currentEpoch,
			Predicate<IRecordReader> contributionFilter
	);

	/**
	 * Walks the levels of every non-measure hierarchy in mapping order and keeps those whose
	 * identifier has an entry in the level filters. It builds one predicate per kept level and
	 * chains them with `and`. With two filtered levels the result is `p1.and(p2)`; with none it is
	 * null rather than an always-true predicate.
	 */
	Predicate<IRecordReader> buildPredicate(final IPartialProviderDefinition.IPartialProviderFilters filters) {

		final IInternalHierarchicalMapping mapping = getHierarchicalMapping();
		return mapping.getHierarchies().stream()
				.filter(Predicate.not(HierarchiesUtil::isMeasureHierarchy))
				.flatMap(h -> mapping.getLevels(mapping.getHierarchyOrdinal(h)).stream())
				.filter(l->filters.getLevelFilters().containsKey(l.getIdentifier()))
				.map(l -> doBuildPredicate(l, filters))
				.reduce(Predicate::and)
				.orElse(null);
	}

	private Predicate<IRecordReader> doBuildPredicate(
			ILevelInfo l,
			IPartialProviderDefinition.IPartialProviderFilters filters) {
		// The level's selection field locates the value in the cube selection's record format,
		// either by index or by alias.
		final String fieldAlias = l.getSelectionField();
		final Object value = filters.getLevelFilters().get(l.getIdentifier());
		final IQueryResultFormat queryResultFormat = this.base.getCubeSelectionResultFormat();
		final int fieldIndex = queryResultFormat.getDictionarizedRecordFormat().getFieldIndex(fieldAlias);
		final Optional<IDictionary<Object>> dictionary = queryResultFormat.getDictionary(fieldAlias);
		final ICondition condition;
		// A `Collection` value becomes an IN test over its elements, and any other value,
		// including a single object, becomes an equality test.
		if (value instanceof Collection) {
			condition = new InCondition(value);
		} else {
			condition = new EqualCondition(value);
		}
		// Without a dictionary, the raw value at the field index is tested. Otherwise the record
		// holds an `Integer` dictionary position read by alias, and that position is decoded
		// through the dictionary before the condition is evaluated.
		if (dictionary.isEmpty()) {
			return reader -> condition.evaluate(reader.read(fieldIndex));
		} else {
			return reader -> condition.evaluate(dictionary.get().read(
					(Integer) reader.read(fieldAlias)));
		}
	}

	@Override
	public APartitionedAggregateProviderTransaction<?> getTransaction() {
		return (APartitionedAggregateProviderTransaction<?>) super.getTransaction();
	}

	@Override
	public APartitionedAggregateProviderTransaction<?> getOrCreateTransaction() {
		return (APartitionedAggregateProviderTransaction<?>) super.getOrCreateTransaction();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Merge the compression tasks of every allocated partition, keyed by the pool of that partition
		final TasksPerNumaNode toRun = TasksPerNumaNode.empty();
		final AtomicReferenceArray<IMultiVersionAggregateProvider> partitions =
				this.base.getPartitions();
		// Null slots are skipped. Each partition's tasks are merged under the pool id of its slot
		// index, so partitions on the same pool share a bucket.
		for (int i = 0, n = partitions.length(); i < n; i++) {
			final IMultiVersionAggregateProvider partition = partitions.get(i);
			if (partition != null) {
				toRun.merge(this.getBase().getPoolId(i), partition.compress(destroyOnly));
			}
		}
		return toRun;
	}

	/**
	 * @return The full length of the partitions array, or 0 if there is none.
	 */
	public int getPartitionCapacity() {
		// A null partitions array reports a capacity of 0, which makes `getPartition` return null
		// for every id.
		return this.base.getPartitions() == null ? 0 : this.base.getPartitions().length();
	}

	/**
	 * Returns the partition for the given <code>partitionId</code> or <code>null</code> if there is
	 * no partition.
	 *
	 * @param partitionId The ID of the partition to look up.
	 *
	 * @return The partition for the given <code>partitionId</code> or <code>null</code> if there is
	 *         no partition.
	 */
	protected IMultiVersionAggregateProvider getPartition(final int partitionId) {
		// Ids at or past the capacity return null without reading the array.
		if (getPartitionCapacity() <= partitionId) {
			return null;
		}
		return this.base.getPartitions().get(partitionId);
	}

	@Override
	public APartitionedAggregateProviderVersion<VersionT, BaseT> rebuild(
			final CountedCompleter<?> completer
	) {
		final APartitionedAggregateProviderVersion<VersionT, BaseT> oldestVersion =
				(APartitionedAggregateProviderVersion<VersionT, BaseT>) this.base.getOldestVersion();
		final AtomicReferenceArray<IMultiVersionAggregateProvider> partitions =
				this.base.getPartitions();
		final int numPartitions = partitions.length();
		// Only slots implementing `IRebuildable` are rebuilt; the others, including null slots,
		// are left as they are.
		for (int p = 0; p < numPartitions; p++) {
			final IMultiVersionAggregateProvider partition = partitions.get(p);
			if (partition instanceof final IRebuildable<?> rebuildable) {
				// The pending count is raised before submitting, so the caller's completer cannot
				// complete until every partition task finishes.
				completer.addToPendingCount(1);
				// The loop index is copied so the anonymous task captures a fixed partition id.
				final int partitionId = p;
				AtotiPools.getMixedWorkloadPool(this.base.getPoolId(partitionId)).getTransactionPool()
				.submit(new CancellableCountedCompleter<>(completer) {

					private static final long serialVersionUID = 60_113L;

					@Override
					protected void computeSafely() {
						final ISquashableAggregateProviderVersion newUnderlyingOldestV =
								(ISquashableAggregateProviderVersion) rebuildable.rebuild(this);
						// A null result from the partition's rebuild leaves the global versions
						// unchanged.
						if (newUnderlyingOldestV != null) {
							APartitionedAggregateProviderVersion<VersionT, BaseT> v = oldestVersion;
							// Advances from the oldest global version to the first one whose epoch
							// is at least the rebuilt oldest epoch. The asserts require that
							// version to exist and to hold a partition version of exactly that
							// epoch.
							while (v.getEpochId() < newUnderlyingOldestV.getEpochId()) {
								v = v.getNext();
							}
							assert v.partitions.length > partitionId && v.partitions[partitionId] != null;
							assert v.partitions[partitionId].getEpochId() == newUnderlyingOldestV.getEpochId();
							// Every global version from there on gets, in this partition's slot,
							// the latest rebuilt version whose epoch is not higher than its own,
							// keeping the global versions aligned with the rebuilt partition. Other
							// partitions' slots are untouched, so tasks for different partitions
							// can run concurrently.
							ISquashableAggregateProviderVersion w = newUnderlyingOldestV;
							for (; v != null; v = v.getNext()) {
								// Advances `w` while its successor's epoch does not exceed `v`'s
								// epoch. For example, with rebuilt epochs 5 and 8 and global
								// versions 5, 6 and 9, the slot receives 5, 5 and 8.
								while (w.getNext() != null && w.getNext().getEpochId() <= v.getEpochId()) {
									w = w.getNext();
								}
								v.partitions[partitionId] = w;
							}
						}
					}
				});
			}
		}
		// The rebuilt state is written into the existing global versions by the submitted tasks,
		// so no new version is returned.
		return null;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Memory is reported from the most recent version only.
		return getMostRecentVersion().getMemoryStatistic(blockIdsCollector);
	}

	/**
	 * @return The number of partitions that are actually allocated (i.e. not null).
	 */
	public int getPartitionCount() {
		int count = 0;
		// Counts non-null slots up to the current capacity. The capacity is re-read on every
		// iteration.
		for (int p = 0; p < getPartitionCapacity(); p++) {
			if (getPartition(p) != null) {
				count++;
			}
		}
		return count;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("Partition Count (total capacity)", "partitionCapacity"),
				new Property("Partition Count (actually allocated)", "partitionCount"),
				new Property("PluginType", "Type"),
				new Property("Epoch of latest version", "LatestEpoch"),
				new Property("Partitioning description", "PartitioningDescription"));
	}

	/**
	 * @return A description of the partitioning scheme used for this provider.
	 */
	public String getPartitioningDescription() {
		return this.base.getPartitioningDescription();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final AtomicReferenceArray<IMultiVersionAggregateProvider> partitions =
				this.base.getPartitions();
		// When the array is null or empty, the method returns null instead of an empty map.
		final int partitionCount = partitions == null ? 0 : partitions.length();
		if (partitionCount > 0) {
			// A `LinkedHashMap` keeps children in slot order. Only slots implementing
			// `IMonitoredComponent` are listed, and their names are zero-padded to three digits,
			// so slot 7 becomes `Partition-007`.
			final Map<String, IMonitoredComponent> children =
					new LinkedHashMap<>(partitionCount);
			for (int p = 0; p < partitionCount; p++) {
				final IMultiVersionAggregateProvider partition = partitions.get(p);
				if (partition instanceof IMonitoredComponent) {
					final String name = String.format("Partition-%03d", p);
					children.put(name, (IMonitoredComponent) partition);
				}
			}
			return children;
		}
		return null;
	}
}
