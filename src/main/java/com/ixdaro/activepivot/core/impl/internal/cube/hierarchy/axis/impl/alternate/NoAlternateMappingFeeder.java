/*
 * Stands in for the alternate feeder on hierarchies that are not alternate. Shared-member deltas
 * come back as an empty array, imitation does nothing, the footprint is zero and spawning returns
 * the same singleton. The mapping and root accessors throw UnsupportedOperationException, so
 * callers must know the hierarchy is alternate before asking for them.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;

/**
 * Empty implementation of {@link IAlternateMappingFeeder} for hierarchies that are not alternate.
 */
public final class NoAlternateMappingFeeder implements IAlternateMappingFeeder {

  public static final IAlternateMappingFeeder INSTANCE = new NoAlternateMappingFeeder();

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private NoAlternateMappingFeeder() {
    super();
  }

  @Override
  public AxisHierarchy[] createDeltaForSharedMembers(
      final AxisHierarchy hierarchyToMerge) {
    // An empty array rather than null, so the result can be iterated without a null check.
    return new AxisHierarchy[0];
  }

  @Override
  public AlternateMapping getAlternateMapping() {
    return throwUnsupported();
  }

  @Override
  public Object getStandardRoot() {
    return throwUnsupported();
  }

  @Override
  public Object getAlternateRoot() {
    return throwUnsupported();
  }

  /**
   * The generic return type lets each accessor write return throwUnsupported() whatever its
   * declared type; the method never returns normally.
   */
  private static <R> R throwUnsupported() {
    throw new UnsupportedOperationException("This is not an alternate hierarchy");
  }

  @Override
  public void imitate(
      final IAlternateMappingFeeder previousFeeder,
      final IAxisMember previousMember,
      final IAxisMember newMember) {}

  @Override
  public long getShallowHeapFootPrint() {
    return 0L;
  }

  @Override
  public IAlternateMappingFeeder spawn(
      final IHierarchyInfo hierarchyInfo,
      final List<? extends ILevelInfo> levels,
      final IWritableDictionary<Object>[] levelDictionaries) {
    // Returns the stateless singleton and ignores the new hierarchy info, levels and dictionaries.
    return this;
  }
}
