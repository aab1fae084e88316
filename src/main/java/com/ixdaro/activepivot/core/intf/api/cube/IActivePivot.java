package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.tech.core.api.query.IQueryable;

import java.util.List;

/**
 * <p>
 * Snapshot of an ActivePivot schema representing the state of all the hierarchies, dimensions and
 * other properties of an {@link IActivePivotSchema} at a given version. In most usages, an
 * {@link IActivePivot} will be bounded to a specific branch which may possibly vary as data is
 * being inserted into the {@link IActivePivotSchema}.
 */
public interface IActivePivot extends IQueryable {

  /**
   * Unused value that was used by CRD queries.
   */
  @Deprecated(forRemoval = true, since = "6.1.4")
  String SUPPORTED_QUERIES_PACKAGE = "com.quartetfs.biz.pivot.query";

  /**
   * @return the identifier of the cube
   */
  String getId();

  /**
   * Returns dimensions
   *
   * @return the dimensions
   */
  List<? extends IDimension<? extends IHierarchy>> getDimensions();

  /**
   * Returns hierarchies (the union of hierarchies of all dimensions)
   *
   * @return hierarchies
   */
  List<? extends IHierarchy> getHierarchies();

  /**
   * Whether this ActivePivot contains any facts
   *
   * @return Whether this ActivePivot contains any facts
   */
  default boolean isEmpty() {
    // Defaults to the cheap check that skips the data stores. A false return from it means facts
    // exist, but true can still be contradicted by data added later.
    return isEmpty(false);
  }

  /**
   * Whether this ActivePivot contains any facts
   *
   * @param inspectPartitions Whether the check should also query the data stores in search of a fact.
   *                          Returns <code>false</code> if set to <code>true</code> even if no fact
   *                          is found in the data stores because data may be added later via queries
   * @return Whether this ActivePivot contains facts
   */
  boolean isEmpty(boolean inspectPartitions);

  /**
   * Returns the {@link IMeasuresProvider}
   *
   * @return the {@link IMeasuresProvider}
   */
  IMeasuresProvider getMeasuresProvider();

  /**
   * Returns the {@link IHierarchicalMapping}
   *
   * @return the {@link IHierarchicalMapping}
   */
  IHierarchicalMapping getHierarchicalMapping();

  /**
   * Returns the {@link IActivePivotDescription}
   *
   * @return the {@link IActivePivotDescription}
   */
  IActivePivotDescription getDescription();

  /**
   * Accessor to the cube's context and configuration
   *
   * @return the context
   */
  IContext getContext();

}
