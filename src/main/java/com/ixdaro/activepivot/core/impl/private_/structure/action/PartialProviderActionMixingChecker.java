/*
 * Rejects any set of structural actions that mixes partial aggregate provider changes with other
 * structural changes. Each visit marks one of two flags and checks them right away, so the
 * exception is thrown on the first action that brings about the mix, whatever the order. Hierarchy
 * metadata updates set neither flag and may go with either kind.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IRemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;

/**
 * A checker that visits actions and fails when combining partial aggregate provider actions and
 * other structural actions.
 *
 */
public class PartialProviderActionMixingChecker implements IUpdatePivotActionVisitor {

  /**
   * Neither flag is ever reset, so reusing an instance carries earlier visits into the next check.
   */
  private boolean hasPartialProviderActions;
  private boolean hasNonPartialProviderActions;

  /**
   * Measure and procedure updates, cluster definition updates, added hierarchies and added
   * dimensions all count as non-provider actions.
   */
  @Override
  public void visit(IUpdateMeasuresAndProceduresAction action) {
    onNonPartialProviderAction();
  }

  @Override
  public void visit(IUpdateClusterDefinitionAction action) {
    onNonPartialProviderAction();
  }

  @Override
  public void visit(IAddHierarchyAction action) {
    onNonPartialProviderAction();
  }

  @Override
  public void visit(IAddDimensionAction action) {
    onNonPartialProviderAction();
  }

  @Override
  public void visit(IAddPartialProviderAction action) {
    onPartialProviderAction();
  }

  @Override
  public void visit(IRemovePartialProviderAction action) {
    onPartialProviderAction();
  }

  /**
   * Neutral: does not count toward either side of the mix check.
   */
  @Override
  public void visit(IUpdateHierarchyMetaDataAction updateHierarchyAction) {
    // Do nothing
  }

  /**
   * Adding and removing a partial provider both count as provider actions, so an add and a remove
   * together never fail.
   */
  private void onPartialProviderAction() {
    hasPartialProviderActions = true;
    checkDoesNotMixActions();
  }

  private void onNonPartialProviderAction() {
    hasNonPartialProviderActions = true;
    checkDoesNotMixActions();
  }

  /**
   * The check runs after every flag change. For example, the sequence add provider, then add
   * hierarchy throws on the add hierarchy.
   */
  private void checkDoesNotMixActions() {
    if (hasPartialProviderActions && hasNonPartialProviderActions) {
      throw new UnsupportedCubeAlterationOperation(
          "Found both actions affecting partial aggregate providers and other types of structural actions, they should be split into separate structural transactions.");
    }
  }
}
