/*
 * Stands for one version of a Just-In-Time aggregate provider, which keeps no aggregates of its
 * own. Memory statistics and cardinality are reported as zero. At creation, each version takes a
 * partitioning snapshot from its base. During a query, createExecutionContext hands the cube
 * filter and the context restriction to the base, which compiles them into a database condition.
 * createRetrievals then builds one retrieval per planned partition. When the structure changes,
 * rewrite builds a new version on the rewritten base, using the rewritten hierarchy versions,
 * merged with a topology sub-version if the rewrite context has one.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.JITPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.structure.PivotVersionKeys;
import com.ixdaro.activepivot.core.impl.private_.structure.TopologySubVersion;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.QueryFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Version corresponding to a {@link JustInTimeAggregateProviderBase JustInTimeAggregateProviderBase}.
 *
 * <p>Its content is not stored in memory.
 * </p>
 */
public class JustInTimeAggregateProviderVersion
		extends AGlobalAggregateProviderVersion<JustInTimeAggregateProviderVersion, JustInTimeAggregateProviderBase>
		implements IInternalAggregateProviderVersion {

	/** Partitioning snapshot local to the version. */
	private final IPartitioningSnapshot partitioningSnapshot;

	/**
	 * Constructor.
	 *
	 * @param epoch the epoch at which the version exists
	 * @param base the base version
	 */
	public JustInTimeAggregateProviderVersion(final IEpoch epoch, final JustInTimeAggregateProviderBase base) {
		super(epoch, base);
		// The base's max partition id is read once here as an int, so later calls to
		// updateMaxPartitionId on the base cannot change the number used for this snapshot.
		this.partitioningSnapshot =
				PartitioningSnapshot.from(base.getPartitioning(), base.getMaxPartitionId().intValue());
	}

	/**
	 * Constructor used by {@link #rewrite(IEpoch, IVersionTreeRewriting.IVersionRewriteContext)} to
	 * update the version
	 *
	 * @param epoch the new epoch at which the version exists
	 * @param base the base version
	 * @param hierarchies the hierarchies of the updated version
	 */
	protected JustInTimeAggregateProviderVersion(
			final IEpoch epoch,
			final JustInTimeAggregateProviderBase base,
			final List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base, hierarchies);
		// When the base comes from rewriteBase, its max partition id has already been raised to at
		// least the old base's value, so this snapshot covers every partition the old versions
		// used.
		this.partitioningSnapshot =
				PartitioningSnapshot.from(base.getPartitioning(), base.getMaxPartitionId().intValue());
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Footprint is reported as zero on and off heap, because the version holds no aggregate
		// data.
		return new DefaultMemoryStatistic.Builder()
				.withName("PartialProvider")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, 0)
				.withAttribute("type", getType())
				.withAttribute("providerId", this.base.getId())
				.build();
	}

	@Override
	public void markAsDiscarded() {
		// Nothing to do.
	}

	@Override
	public void squash(
			@Nullable final ISquashableAggregateProviderVersion versionBefore,
			@Nullable final Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		// We cannot merge, so this version is appended after the previous one.
		final JustInTimeAggregateProviderVersion before = (JustInTimeAggregateProviderVersion) versionBefore;

		// versionBefore may be null, and casting null still works. The recorded transition points
		// at this version, which places it after the previous one rather than merging them.
		this.updateAfterSquash(before, new ATransactionalVersion.Transition<>(this));
	}

	@Override
	public void squashAllAfter() {
		// A null transition means no later version is chained after this one.
		this.setTransition(null);
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext(
			final IRootSubTask root, final ICubeFilter filter, final IActivePivotContext pivotContext) {

		// The restriction is read from the query context and combined with the cube filter, so the
		// compiled database condition applies both.
		final ICubeRestriction restriction = IQueryBasedCubeRestriction.getRestrictionFromContext(pivotContext);
		// The version's epoch id is passed as the transaction version, and the base uses it as the
		// epoch when compiling the filters.
		return this.base.createExecutionContext(
				this.getEpochId(),
				QueryCache.retrieveDatabaseVersion(pivotContext),
				this.hierarchies,
				new QueryFilters(filter, restriction),
				pivotContext);
	}

	@Override
	public long getCardinality() {
		// Nothing is stored, so the cardinality is zero.
		return 0;
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			final ISubTask<?>[] parents,
			final IExecutionPlan executionPlan,
			final IScopeLocation location,
			final IAggregateProviderExecutionContext executionContext) {
		// The plan's partitioning is used rather than this version's own snapshot, so the
		// retrievals follow what the query was planned with.
		final IPartitioningSnapshot plannedPartitioning = executionPlan.getPartitioning();
		// Partition ids start at zero. For example, a max id of 3 gives 4 partitions.
		final int numPartitions = plannedPartitioning.getMaxPartitionId() + 1;

		// A null parents array counts as zero parents, so it passes the check only when the
		// planned max id is -1. The loop then never runs and an empty array is returned.
		final int numOfParents = (parents == null ? 0 : parents.length);
		// Each partition needs exactly one parent task at the same index. For example, 4
		// partitions with 3 parents fails here.
		if (numPartitions != numOfParents) {
			final String msg =
					String.format(
							"numPartitions=%d, numOfParents=%d (parents=%s)",
							numPartitions, numOfParents, Arrays.toString(parents));
			throw new IllegalStateException(msg);
		}

		// This array is given to every retrieval it contains, so each retrieval can reach its
		// siblings.
		final JITPrimitiveAggregatesRetrieval[] retrievals = new JITPrimitiveAggregatesRetrieval[numPartitions];
		// One flag is created per call and shared by all retrievals of this call. Retrievals from
		// other calls never see it.
		final AtomicBoolean executionFlag = new AtomicBoolean(false);

		for (int p = 0; p < numPartitions; p++) {
			// Retrieval p gets parent p, partition index p and the planned partitioning algorithm.
			retrievals[p] =
					new JITPrimitiveAggregatesRetrieval(
							parents[p],
							location,
							executionPlan,
							this,
							executionContext,
							executionFlag,
							retrievals,
							plannedPartitioning.getAlgorithm(),
							p);
		}

		// A copy is returned, so changes a caller makes to the returned array do not reach the
		// array held by the retrievals.
		return retrievals.clone();
	}

	@Override
	public IPartitioningSnapshot getPartitioningSnapshot() {
		return this.partitioningSnapshot;
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// The base is reported so that it is registered along with this version.
		baseConsumer.accept(base);
	}

	/* ******************
	 * Version Rewriting
	 ******************* */

	@Override
	public JustInTimeAggregateProviderVersion rewrite(
			final IEpoch newEpoch, final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// The rewrite context supplies the replacement for this version's base.
		final JustInTimeAggregateProviderBase newBase = rewriteContext.getRewrittenBase(this.base);
		// Each hierarchy version is replaced by its rewritten form, keeping the same order.
		final List<? extends IHierarchyVersion> rewrittenHierarchies =
				this.hierarchies
						.stream()
						.map(rewriteContext::getRewrittenVersion)
						.toList();

		// Sub-versions are looked up by the provider's coordinate.
		final PivotVersionKeys.ProviderKey key = new PivotVersionKeys.ProviderKey(this.base.getProviderCoordinate());
		final List<? extends IHierarchyVersion> newHierarchies;
		if (rewriteContext.hasSubVersion(this, key)) {
			@SuppressWarnings("unchecked")
			final TopologySubVersion<IHierarchyVersion> topologySubVersion =
					(TopologySubVersion<IHierarchyVersion>) rewriteContext.getSubVersion(this, key);
			// Hierarchy versions from the topology sub-version are merged into the rewritten list.
			newHierarchies =
					TopologySubVersion.mergeAll(rewrittenHierarchies, topologySubVersion.getSubVersion());
		} else {
			// No sub-version: the provider keeps the rewritten hierarchy versions
			newHierarchies = rewrittenHierarchies;
		}

		// The protected constructor is used, so the new version carries the computed hierarchies
		// and takes a new partitioning snapshot from the new base.
		return new JustInTimeAggregateProviderVersion(newEpoch, newBase, newHierarchies);
	}
}
