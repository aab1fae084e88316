/*
 * Wraps the version of the provider that a partial provider relies on, so a snapshot of the
 * partial provider can be queried like a global version. Structural queries (mapping, cardinality,
 * partitioning, type, memory) go to the wrapped version. Planning calls and partial-provider
 * metadata (hierarchies, mapping array, measures, filters, name) go to the owning partial
 * provider. Retrieval creation uses both: the provider builds the retrievals and is handed the
 * wrapped version as their source. Expanding results is not supported.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.mvcc.internal.impl.AVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.Map;

/**
 * A partial aggregate provider version delegates to the underlying version of a parent
 * provider.
 */
public class PartialAggregateProviderVersion
		extends AVersion
		implements IGlobalAggregateProviderVersion, IPartialAggregateProviderVersion {

	/** The underlying delegate version. */
	protected final IGlobalAggregateProviderVersion underlying;
	/** Parent of this version. */
	protected final PartialAggregateProvider partialProvider;

	/**
	 * Constructor.
	 *
	 * @param uderlying       Underlying version
	 * @param partialProvider Parent reference to a partial aggregate provider
	 */
	public PartialAggregateProviderVersion(
			IGlobalAggregateProviderVersion uderlying,
			PartialAggregateProvider partialProvider) {
		// Takes the wrapped version's epoch, so this version is tagged with the same point in time
		// as the data it reads.
		super(uderlying.getEpoch());
		this.underlying = uderlying;
		this.partialProvider = partialProvider;
	}

	/**
	 * Hierarchy mapping and cardinality are those of the wrapped version; no restriction to the
	 * partial hierarchies is applied here.
	 */
	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.underlying.getHierarchicalMapping();
	}

	@Override
	public long getCardinality() {
		return this.underlying.getCardinality();
	}

	/**
	 * The execution context is built by the wrapped version; createRetrievals forwards whatever
	 * context it receives to the partial provider.
	 */
	@Override
	public IAggregateProviderExecutionContext createExecutionContext(
			IRootSubTask root, ICubeFilter filter, IActivePivotContext pivotContext) {
		return this.underlying.createExecutionContext(root, filter, pivotContext);
	}

	@Override
	public int getMaxPartitionId() {
		return this.underlying.getMaxPartitionId();
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			ISubTask<?>[] parents,
			IExecutionPlan executionPlan,
			IScopeLocation location,
			IAggregateProviderExecutionContext executionContext) {
		// The partial provider plans the retrievals and receives the wrapped version explicitly,
		// so the retrievals are built against the same snapshot that this version wraps.
		return this.partialProvider.createRetrievals(
				parents,
				executionPlan,
				location,
				this.underlying,
				executionContext);
	}

	@Override
	public IPartitioningSnapshot getPartitioningSnapshot() {
		return this.underlying.getPartitioningSnapshot();
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.underlying.getPartitioning();
	}

	@Override
	public String getType() {
		return this.underlying.getType();
	}

	@Override
	public IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult result,
			IScopeLocation scope,
			IActivePivotContext pivotContext) {
		// Always throws, so callers must not ask this version to expand a result.
		throw new UnsupportedOperationException();
	}

	/**
	 * Memory statistics cover the wrapped version only.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return this.underlying.getMemoryStatistic(blockIdsCollector);
	}

	/**
	 * Location affinity is answered by the partial provider rather than by the wrapped version,
	 * like the metadata getters below.
	 */
	@Override
	public int getLocationAffinity(ILocation targetLocation) {
		return this.partialProvider.getLocationAffinity(targetLocation);
	}

	@Override
	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return this.partialProvider.getPartialHierarchies();
	}

	@Override
	public int[] getGlobalToPartialMapping() {
		return this.partialProvider.getGlobalToPartialMapping();
	}

	@Override
	public IMeasuresProvider getMeasures() {
		return this.partialProvider.getMeasures();
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return this.partialProvider.getFilters();
	}

	@Override
	public ISubCubeProperties getFiltersAsSubCube() {
		return this.partialProvider.getFiltersAsSubCube();
	}

	/**
	 * Not an interface override; returns the partial provider's name.
	 */
	public String getName() {
		return this.partialProvider.getName();
	}

}
