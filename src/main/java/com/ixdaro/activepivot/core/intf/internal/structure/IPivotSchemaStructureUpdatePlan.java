package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateSchemaSelectionAction;

import java.util.Optional;
import java.util.Set;

/**
 * Holder of the actions needed to update a pivot schema.
 *
 */
public interface IPivotSchemaStructureUpdatePlan {

  /**
   * Adds a given action to keep track of the given {@link IUpdateSchemaSelectionAction}.
   *
   * @param action The action to add
   */
  void addAction(IUpdateSchemaSelectionAction action);

  /**
   * Calls the right method of the given {@link IUpdatePivotActionVisitor} for each action in the
   * {@link IPivotSchemaStructureUpdatePlan}.
   *
   * @param schemaName name of the schema
   * @param visitor The action visitor
   */
  void accept(String schemaName, IUpdatePivotActionVisitor visitor);

  /** Returns {@code true} if there are no action to be applied. */
  boolean isEmpty();

  /**
   * Returns the names of the {@link IActivePivotInstance CUBES} that need to be restarted.
   */
  Set<String> getDataCubesToRestart();

  /** Returns {@code true} if requires a new data feed. */
  boolean requiresDataFeedUpdate();

  /** Returns an unsupported action of the plan, if any. */
  Optional<IUnsupportedCubeAlterationAction> isPlanFullySupported();
}
