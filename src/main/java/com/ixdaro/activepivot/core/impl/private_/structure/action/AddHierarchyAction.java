package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Action that adds a new hierarchy to the pivot schema.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class AddHierarchyAction extends AUpdatePivotAction implements IAddHierarchyAction {

  /** The new hierarchy to create */
  private final HierarchyIdentifier newHierarchy;


  /**
   * The hierarchy identifier carries both the dimension and hierarchy names; the visitor uses them
   * to find the matching description in the new pivot description.
   */
  public AddHierarchyAction(String pivotId, HierarchyIdentifier newHierarchy) {
    super(pivotId);
    this.newHierarchy = newHierarchy;
  }

  @Override
  public void accept(IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Equality includes the pivot id from the superclass, so the same hierarchy added to another
   * pivot is not implied.
   */
  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // Each action edits only one hierarchy, so if they are different, they cannot imply each other
    return equals(otherAction);
  }

  /**
   * Adding a hierarchy always asks for a distribution restart.
   */
  @Override
  public boolean requireDistributionRestart() {
    return true;
  }
}
