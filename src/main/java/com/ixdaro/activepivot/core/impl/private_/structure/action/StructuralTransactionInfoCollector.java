/*
 * Gathers the ids of all pivots touched by a structural transaction into a set supplied by the
 * caller. Every visit overload adds its action's pivot id, including hierarchy metadata updates,
 * which the mixing checker ignores. Since the target is a Set, several actions on one pivot yield
 * one entry.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IRemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;

import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Collects some useful info about a {@link IStructuralTransaction}, based on the {@link
 * IUpdatePivotSchemaAction}s to apply.
 *
 */
@RequiredArgsConstructor
public final class StructuralTransactionInfoCollector implements IUpdatePivotActionVisitor {

  /** The set of pivot ids modified in the transaction. */
  private final Set<String> modifiedCubes;

  /**
   * The set passed to the constructor is filled in place, so it must be mutable and the caller
   * reads the result from it.
   */
  @Override
  public void visit(IUpdateMeasuresAndProceduresAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  @Override
  public void visit(IUpdateClusterDefinitionAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  @Override
  public void visit(IAddHierarchyAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  @Override
  public void visit(IAddDimensionAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  @Override
  public void visit(IAddPartialProviderAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  @Override
  public void visit(IRemovePartialProviderAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }

  /**
   * Counted as a modification here even though it adds no new hierarchy or provider.
   */
  @Override
  public void visit(IUpdateHierarchyMetaDataAction action) {
    this.modifiedCubes.add(action.getPivotId());
  }
}
