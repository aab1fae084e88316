package com.ixdaro.activepivot.core.impl.private_.cube.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Base of a multidimensional data structure, constituted of:
 * <ul>
 * <li>A {@link CubeInfo}, containing structural metadata.
 * <li>A list of {@link IMultiVersionDimension}, organizing the structure data.
 * <li>A aggregateProviderHolder, which manages the aggregate providers used to aggregate data in this
 * structure.
 * </ul>
 */
@Getter
public class CubeBase {

	/** The Pivot info. */
	private final CubeInfo metadata;

	/** The dimensions, used to index the data. */
	private final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions;

	/** The aggregate provider holder that stores the aggregate providers currently registered. */
	@Getter(AccessLevel.PACKAGE)
	private final IMultiVersionAggregateProviderHolder aggregateProviderHolder;

	/**
	 * Main constructor.
	 *
	 * @param metadata             Metadata about the contents (i.e. columns) of the cube.
	 * @param dimensions           Dimensions of the cube.
	 * @param aggregateProviderHolder Holder for the aggregate providers of the cube.
	 */
	public CubeBase(
			final CubeInfo metadata,
			final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> dimensions,
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder) {
		super();
		this.metadata = metadata;
		// The list is stored as given, not copied; spawned bases share it, so it must not be
		// mutated after construction.
		this.dimensions = dimensions;
		this.aggregateProviderHolder = aggregateProviderHolder;
	}

	/**
	 * Discards the versions in the given epoch range from all contained {@link IMultiVersionDimension}.
	 *
	 * @param epochs the epochs range which can be discarded
	 */
	protected void discard(Range epochs) {
		for (final IMultiVersionDimension<?> dim : this.dimensions) {
			dim.discard(epochs);
		}
	}

	/**
	 * Returns the id of the cube.
	 *
	 * @return the id of the cube
	 */
	String getId() {
		return this.metadata.getCubeId();
	}

	/**
	 * Returns the base of the aggregate provider holder.
	 *
	 * @return the base of the aggregate provider holder
	 */
	public IAggregateProviderHolderBase getAggregateProviderHolderBase() {
		return this.aggregateProviderHolder.getBase();
	}

  /**
   * Returns the dimension with the given identifier.
   *
   * @param dimensionIdentifier the identifier of the dimension
   * @return the matching dimension
   * @throws IllegalArgumentException if no dimension has this identifier
   */
  public IMultiVersionDimension<? extends IMultiVersionHierarchy> getDimension(DimensionIdentifier dimensionIdentifier) {
    // Linear scan; the first dimension with an equal identifier wins if several match.
    return this.getDimensions().stream()
        .filter(h -> h.getDimensionInfo().getIdentifier().equals(dimensionIdentifier))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No dimension found named " + dimensionIdentifier.getName()));
  }

	/**
	 * Rewrites the epochs of the axis dimensions of this base, in parallel.
	 *
	 * @param baseRewriteContext An ongoing base rewriting procedure
	 * @param config The epoch configuration for this rewriting.
	 */
	public void rewriteEpochs(BaseRewriteContext baseRewriteContext, StructuralTransactionEpochConfig config) {
		// Axis dimension rewrites are spread over the shared common pool; other dimension types
		// are skipped and keep their epochs.
		ForkJoinPool commitPool = AtotiPools.commonPool();

		// The completion sync makes this method block until every submitted dimension rewrite has
		// finished; with no axis dimensions it returns at once.
		final CompletionSync sync = new CompletionSync();
		this.dimensions
				.stream()
				.filter(MultiVersionAxisDimension.class::isInstance)
				.map(MultiVersionAxisDimension.class::cast)
				.forEach(dimension -> {
					// The pending count is raised before the task is submitted, so the sync cannot
					// complete while tasks are still being queued.
					sync.addToPendingCount(1);
					CancellableCountedRunnable<Void> task = CancellableCountedRunnable.running(
							sync,
							c -> dimension.rewriteEpochs(baseRewriteContext, config)
					);
					// submitOrFork forks when already running inside a pool and submits otherwise,
					// so the caller may be on any thread.
					AtotiThreadPool.submitOrFork(commitPool, task);
				});

		// Wait until the completion of all the forked tasks
		sync.invoke();
	}

	/**
	 * Creates a copy of this one with a new metadata.
	 *
	 * @param newMetadata The new metadata
	 * @return A copy of itself with the new metadata.
	 */
	public CubeBase spawnWithNewMetadata(CubeInfo newMetadata) {
		// The dimensions and aggregate provider holder are shared with this base, not copied; only
		// the metadata differs.
		return new CubeBase(newMetadata, this.dimensions, this.aggregateProviderHolder);
	}

	/**
	 * Create a copy of the base with additional dimension, coming behind them.
	 *
	 * @param newDimension the newly created dimension. Its ordinal must be the total number of
	 *                     dimension of the cube ({@code dimensions.size()} or {@code this.getDimensions().size()}.
	 * @return The new base.
	 */
	public CubeBase spawnWithNewDimension(IMultiVersionDimension<? extends IMultiVersionHierarchy> newDimension) {
		// Ordinals must match list positions: with three dimensions, the new one must have ordinal
		// 3.
		assert newDimension.getDimensionInfo().getOrdinal() == this.dimensions.size()
				: "new dimension should come after the last dimension";

		// A fresh list is built so that this base, and any other base sharing its list, keeps its
		// original dimensions.
		final ArrayList<IMultiVersionDimension<? extends IMultiVersionHierarchy>> newDimensionList =
				new ArrayList<>(this.dimensions);
		newDimensionList.add(newDimension);
		return new CubeBase(this.metadata, newDimensionList, this.aggregateProviderHolder);
	}
}
