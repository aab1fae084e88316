package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Action used to add a partial provider to a pivot.
 * <p>
 * The potential pivot schema pieces included in a new partial provider and, more generally,
 * the partial provider structure itself is not evaluated to define the implication relationship
 * between a {@link AddPartialProviderAction} and another action: an {@link AddPartialProviderAction}
 * only implies another identical {@link AddPartialProviderAction}.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class AddPartialProviderAction
  extends AUpdatePivotAction
  implements IAddPartialProviderAction {

  /**
   * The new partial provider to add
   */
  IPartialProviderDefinition partialProvider;

  /**
   * Equality covers the pivot id and the full provider definition, so only an identical addition
   * to the same pivot is implied.
   */
  public AddPartialProviderAction(
    final String pivotId,
    final IPartialProviderDefinition partialProvider
  ) {
    super(pivotId);
    this.partialProvider = partialProvider;
  }

  @Override
  public void accept(IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * The instanceof check keeps actions of other kinds out even if their equality would otherwise
   * match.
   */
  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // each action changes only one partial provider,
    // so if the two partial providers are different, they cannot imply each other
    return (
      otherAction instanceof IAddPartialProviderAction && otherAction.equals(this)
    );
  }

  /**
   * Adding a partial provider always asks for a distribution restart.
   */
  @Override
  public boolean requireDistributionRestart() {
    return true;
  }
}
