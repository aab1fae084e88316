package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.avinternal.procedure.AAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;

import java.util.Collections;

/**
 * Base for aggregation procedures that target exactly one hierarchy.
 */
public abstract class ABasicAggregationProcedure<ContextT>
    extends AAnalysisAggregationProcedure<ContextT> {

  /** Same value as {@link #hierarchyIndex}. */
  @Deprecated(forRemoval = true, since = "6.1.10")
  protected final int hierarchyOrdinal;

  /** Hierarchy index in the corresponding measure's hierarchy mask. */
  protected final int hierarchyIndex;

  /**
   * Constructor.
   *
   * @param desc Description of the procedure
   * @param hierarchy Hierarchy targeted by the procedure
   * @param creationContext Context of the aggregation hierarchy creation
   */
  protected ABasicAggregationProcedure(
      IAnalysisAggregationProcedureDescription desc,
      IHierarchy hierarchy,
      IAggregationHierarchyCreationContext creationContext) {
    // A one-element set is passed up, so the procedure's hierarchy collection always holds just
    // this hierarchy.
    super(desc, Collections.singleton(hierarchy), creationContext);

    // The mask index is the ordinal minus one. For example, hierarchy ordinal 3 maps to mask index
    // 2.
    this.hierarchyIndex = hierarchy.getOrdinal() - 1;
    // The deprecated field holds the index, not the ordinal.
    this.hierarchyOrdinal = this.hierarchyIndex;
  }

  /**
   * Returns hierarchy targeted by the procedure.
   *
   * @return Targeted hierarchy
   */
  protected IHierarchy getHierarchy() {
    // This returns the single hierarchy given to the constructor.
    return this.hierarchies.iterator().next();
  }

  /**
   * Returns index of the targeted hierarchy.
   *
   * @return Hierarchy index
   * @deprecated since 6.1.10, use {@link #getHierarchyIndex()}
   */
  @Deprecated(forRemoval = true, since = "6.1.10")
  protected int getHierarchyOrdinal() {
    // Despite its name, this returns the mask index (ordinal minus one).
    return this.hierarchyIndex;
  }

  /**
   * Returns hierarchy index in the corresponding measure's hierarchy mask.
   *
   * @return hierarchy index
   */
  protected final int getHierarchyIndex() {
    return this.hierarchyIndex;
  }
}
