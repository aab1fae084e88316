package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.SubCubeMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for versions of aggregate providers.
 *
 * @param <V> version type
 * @param <B> base type
 * @param <T> transaction type
 */
public abstract class AAggregateProviderVersion<
        V extends AAggregateProviderVersion<V, B, T>,
        B extends AAggregateProviderBase,
        T extends ITransaction>
    extends ATransactionalVersion<V, B, T> implements ISquashableAggregateProviderVersion {

  /** List of children hierarchies */
  protected final List<? extends IHierarchyVersion> hierarchies;

  /**
   * Protected constructor for Version.
   *
   * @param epoch First epoch of this version
   * @param base Base of this version
   */
  protected AAggregateProviderVersion(final IEpoch epoch, final B base) {
    super(epoch, base);
    // The hierarchy versions are fixed when the version is created, so later hierarchy changes do
    // not affect how this version expands results.
    this.hierarchies = base.getLatestHierarchies();
  }

  /**
   * Protected constructor for Version built from persistence.
   *
   * @param epoch First epoch of this version
   * @param base Base of this version
   * @param hierarchies List of versions of hierarchies used for expanding results
   */
  protected AAggregateProviderVersion(
      final IEpoch epoch, final B base, final List<? extends IHierarchyVersion> hierarchies) {
    super(epoch, base);
    this.hierarchies = hierarchies;
  }

  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return this.base.getHierarchicalMapping();
  }

  /** {@inheritDoc} */
  @Override
  public String getType() {
    return this.base.getType();
  }

  /**
   * Method returning the next version of this aggregate provider.
   *
   * @return next version of this aggregate provider, or {@code null} if there is none
   */
  @Override
  @SuppressWarnings("unchecked")
  public V getNext() {
    final Transition<V> transition = getTransition();
    // Null means this is still the latest version.
    return null == transition ? null : transition.getVersion();
  }

  /** {@inheritDoc} */
  @Override
  public final IInternalAggregatesRetrievalResult expandResult(
      final IInternalAggregatesRetrievalResult result,
      final IScopeLocation scope,
      final IActivePivotContext pivotContext) {
    // A null or empty result goes back unchanged, so the caller may receive null.
    if (result == null || result.isEmpty()) {
      // No need to apply subcube properties as there is nothing to include.
      return result;
    }

    final List<? extends IHierarchy> subCubeHierarchies =
        applySubCubeProperties(pivotContext, this.hierarchies);
    // An expansion that yields null is passed straight through as null rather than wrapped.
    final IIterableAggregatesRetrievalResult iterableResult =
        result.expandResult(subCubeHierarchies, scope);
    if (iterableResult == null) {
      return null;
    }
    // The result is copied into a point list; expandResult is final, so every subclass returns
    // this form.
    return PointListRetrievalResult.copy((IInternalIterableAggregatesRetrievalResult) iterableResult);
  }

  /**
   * Apply subcube properties on the hierarchies if needed.
   *
   * @param context Client query context in which to wrap the hierarchies
   * @param hierarchies List of internal hierarchies to wrap
   * @return the wrapped hierarchies, or the given ones if there is no subcube
   */
  protected List<? extends IHierarchy> applySubCubeProperties(
      final IContext context, final List<? extends IHierarchyVersion> hierarchies) {
    // check if filters are used for underlying cube to wrap in a subcube
    final AllFilters allFilters = CubeFilterUtil.getAll(context);
    // The call throws when the context's filters contain an OR, so expansion never proceeds with
    // one.
    AllFilters.ensureNoOr(context);
    final ISubCubeProperties subCubeForUnderlyingCube =
        CubeFilter.getUnderlyingSubCube(allFilters.getSecurityAndFilter());
    if (subCubeForUnderlyingCube == null) {
      // When there is no subcube the same list instance is returned, not a copy.
      return hierarchies;
    }
    final List<IHierarchy> hiers = new ArrayList<>(hierarchies.size());

    // Wrapping keeps the input order. Measure is checked before axis, and any other hierarchy type
    // aborts the expansion.
    for (IHierarchyVersion hierarchy : hierarchies) {
      if (hierarchy instanceof IMeasureHierarchy) {
        hiers.add(new SubCubeMeasureHierarchy(context, (IMeasureHierarchy) hierarchy));
      } else if (hierarchy instanceof IAxisHierarchy) {
        hiers.add(new SubCubeAxisHierarchy(context, (IAxisHierarchy) hierarchy));
      } else {
        throw new IllegalStateException("Unexpected hierarchy type: " + hierarchy.getClass().getSimpleName());
      }
    }
    return hiers;
  }
}
