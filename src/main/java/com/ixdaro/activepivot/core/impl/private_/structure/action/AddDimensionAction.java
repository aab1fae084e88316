package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Action for adding a new dimension to a pivot.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class AddDimensionAction extends AUpdatePivotAction implements IAddDimensionAction {

  /**
   * Part of equals through callSuper, so two additions of the same dimension on the same pivot are
   * equal.
   */
  private final DimensionIdentifier newDimension;

  /**
   * Constructor for {@link AddDimensionAction}.
   *
   * @param pivotId Identifier of the pivot to which the dimension will be added.
   * @param newDimension identifier of the dimension to add to the pivot.
   */
  public AddDimensionAction(String pivotId, DimensionIdentifier newDimension) {
    super(pivotId);
    this.newDimension = newDimension;
  }

  @Override
  public void accept(IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // Adding a dimension covers adding any hierarchy of it, since AccumulateNewComponentsVisitor
    // registers all hierarchies of the dimension from the next cube metadata.
    if (otherAction instanceof IAddHierarchyAction addHierarchyAction
        && addHierarchyAction.getPivotId().equals(getPivotId())
        && addHierarchyAction.getNewHierarchy().getDimension().equals(newDimension)) {
      return true;
    }
    // Anything other than a hierarchy of this dimension is implied only by an equal action.
    return equals(otherAction);
  }

  @Override
  public boolean requireDistributionRestart() {
    // Always true. A new dimension changes the cube so that distribution has to restart.
    return true;
  }
}
