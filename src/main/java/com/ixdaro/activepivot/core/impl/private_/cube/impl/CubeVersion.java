/*
 * An immutable snapshot of a cube at one epoch, holding a dimension version per dimension, a
 * flattened list of their hierarchy versions, and an aggregate provider holder version, all tied
 * to a shared CubeBase. squash hands discarded state to the provider holder and hierarchies, then
 * asks the base to drop the intermediate epochs. rewrite builds the equivalent version on a
 * rewritten base, reusing sub-versions the rewrite context already holds. The remaining methods
 * report memory statistics, list the bases this version depends on, and look up dimensions by
 * identifier.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.private_.structure.PivotVersionKeys;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableCubeVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalCubeVersion;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Version of an {@link CubeBase}.
 *
 * @see CubeBase
 */
public class CubeVersion extends ABasedVersion<CubeVersion, CubeBase, CubeTransaction> implements IInternalCubeVersion {

	private static final long serialVersionUID = 1L;

	/** The dimensions of the cube. */
	protected final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions;

	/**
	 * Hierarchies of all dimensions of the cube.
	 * <p>
	 * See {@link #dimensions}.
	 */
	protected final List<? extends IHierarchyVersion> hierarchies;

	/** The version of the aggregate provider used to aggregate the data. */
	protected final ISquashableAggregateProviderHolderVersion providerHolder;

	public CubeVersion(final IEpoch epoch,
					   final CubeBase base,
					   final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions,
					   ISquashableAggregateProviderHolderVersion providerHolder) {
		super(epoch, base);
		this.providerHolder = providerHolder;
		this.dimensions = dimensions;
		// The hierarchy list is computed once here, so it always matches the dimensions given to
		// the constructor.
		this.hierarchies = InternalHierarchiesUtil.extractHierarchies(dimensions);
	}

	@Override
	public List<? extends IHierarchyVersion> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public String getId() {
		return this.base.getId();
	}

	@Override
	public List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions() {
		return this.dimensions;
	}

	@Override
	public ISquashableAggregateProviderHolderVersion getAggregateProviderHolder() {
		return this.providerHolder;
	}

	@Override
	public void squash(
			@Nullable final ISquashableCubeVersion versionBefore,
			final Set<ISquashableCubeVersion> forcefullyDiscardedVersions) {

		// With no earlier version, the provider holder squashes against null.
		final ISquashableAggregateProviderHolderVersion providerBefore =
				versionBefore == null ? null : versionBefore.getAggregateProviderHolder();

		// Discarded versions' provider holders are marked before squashing, so the squash already
		// sees them as discarded.
		for (final ISquashableCubeVersion cv : forcefullyDiscardedVersions) {
			cv.getAggregateProviderHolder().markAsDiscarded();
		}
		this.providerHolder.squash(providerBefore, null);

		for (final ISquashableCubeVersion discardedCV : forcefullyDiscardedVersions) {
			for (final IHierarchyVersion discardedHier : discardedCV.getHierarchies()) {
				// Only hierarchy versions that implement IDiscardableVersion can be marked; others
				// are left as they are.
				if (discardedHier instanceof IDiscardableVersion discardableHierarchy) {
					discardableHierarchy.markAsDiscarded();
				}
			}
		}

		// Drops the epochs strictly between the previous version and this one; for example, a
		// previous epoch of 5 and this epoch of 9 give Range(6, 8).
		this.base.discard(new Range(SquashUtil.getEpoch(versionBefore) + 1L, getEpochId() - 1L));
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// The provider holder becomes the first child, followed by one child per hierarchy across
		// all dimensions rather than one per dimension.
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
				new DefaultMemoryStatistic.Builder()
						.withName("Pivot")
						.withCreatorClasses(this.getClass())
						.withChild(getAggregateProviderHolder().getMemoryStatistic(blockIdsCollector));

		for (final IHierarchyVersion hierarchy : getHierarchies()) {
			builder.withChild(hierarchy.getMemoryStatistic(blockIdsCollector));
		}

		return builder.build();
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// Registers this cube's base first, then every base reachable through the dimensions, then
		// the provider holder's bases.
		baseConsumer.accept(this.base);
		this.dimensions.forEach(d -> d.registerUnderlyingBases(baseConsumer));
		this.providerHolder.registerUnderlyingBases(baseConsumer);
	}

  @Override
  public CubeVersion rewrite(IEpoch newEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    CubeBase newBase = rewriteContext.getRewrittenBase(this.base);
    final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> newMultiVersionDimensions =
      newBase.getDimensions();
    final List<IDimensionVersion<? extends IHierarchyVersion>> newDimensions = new ArrayList<>();
    // Iterates the rewritten base's dimensions, so the new version follows that base's order and
    // set of dimensions rather than this version's.
    for(IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : newMultiVersionDimensions) {
      var dimensionIdentifier = dimension.getDimensionInfo().getIdentifier();
      var subVersionKey = new PivotVersionKeys.DimensionVersionKey(dimensionIdentifier);
      IDimensionVersion<? extends IHierarchyVersion> newDimension;
      // If the rewritten base has a dimension that this version lacks and no sub-version was
      // registered for it, getDimension throws IllegalArgumentException.
      if(rewriteContext.hasSubVersion(this, subVersionKey)) {
        // Get the newly rewritten version if it exists
        newDimension = (IDimensionVersion) rewriteContext.getSubVersion(this, subVersionKey);
      } else {
        // Else rewrite it ourselves
        newDimension = rewriteContext.getRewrittenVersion(this.getDimension(dimensionIdentifier));
      }
      newDimensions.add(newDimension);
    }
    // The provider holder is always rewritten through the context; it has no sub-version lookup.
    ISquashableAggregateProviderHolderVersion newProvider =  rewriteContext.getRewrittenVersion(providerHolder);
    return new CubeVersion(newEpoch, newBase, newDimensions, newProvider);
  }

  @Override
  public IDimensionVersion<? extends IHierarchyVersion> getDimension(final DimensionIdentifier dimension) {
    // Linear scan that returns the first dimension whose identifier is equal, and throws
    // IllegalArgumentException when none matches.
    return this.getDimensions().stream()
      .filter(h -> h.getDimensionInfo().getIdentifier().equals(dimension))
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException("No dimension found named " + dimension.getName()));
  }
}
