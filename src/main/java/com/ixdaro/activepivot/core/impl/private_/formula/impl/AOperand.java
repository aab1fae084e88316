package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class AOperand implements IOperand {

  /** Pivot cube used as argument. */
  final protected WeakReference<IActivePivot> pivotReference;
  /** Measures provider */
  final protected IMeasuresProvider measuresProvider;

  /**
   * Constructor.
   *
   * @param pivot Pivot
   * @param measuresProvider Underlying measures
   * @param parameters Parameters associated to the operand
   */
  protected AOperand(
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final List<String> parameters) {
    super();
    // The pivot is held weakly so operands do not keep a cube alive; get() returns null once it
    // has been collected.
    this.pivotReference = new WeakReference<>(pivot);
    this.measuresProvider = measuresProvider;
  }

  /**
   * Gets an underlying measure.
   *
   * @param measureName Measure name
   * @return Measure
   */
  protected IMeasureMember getMeasure(final String measureName) {
    return this.measuresProvider.getMeasure(measureName);
  }

  /**
   * Gets a specific hierarchy of the pivot.
   *
   * @param ordinal Index of the hierarchy
   * @return Hierarchy
   */
  protected IHierarchy getHierarchy(final int ordinal) {
    // Will throw NullPointerException if the pivot has already been collected.
    return this.pivotReference.get().getHierarchies().get(ordinal);
  }

  @Override
  public IPrefetcher<?> getScopePrefetcher() {
    // Returns null, meaning no scope prefetcher; subclasses that need aggregates override this.
    return null;
  }

  @Override
  public Set<String> getUnderlyingMeasures() {
    // Base operands depend on no measures; operands that read aggregates override this.
    return Collections.emptySet();
  }

  @Override
  public Set<Class<? extends IContextValue>> getContextDependencies() {
    return Collections.emptySet();
  }

  @Override
  public String toString() {
    return this.getType();
  }
}
