package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;

import java.util.Set;

/**
 * Information on how to adapt a {@link IActivePivotAggregateStorage} and the content of a {@link
 * IActivePivotSchemaInstance PIVOT SCHEMA} to a different {@link
 * IActivePivotManagerDescription MANAGER DESCRIPTION}.
 *
 */
public interface IManagerStructureUpdatePlan {

  /**
   * Calls the right method of the given {@link IUpdatePivotActionVisitor} for each action in the
   * {@link IManagerStructureUpdatePlan} of a given schema.
   *
   * @param schemaId identifier of the schema
   * @param visitor the action visitor to use
   */
  void accept(String schemaId, IUpdatePivotActionVisitor visitor);

  /**
   * Tests if a given schema requires adaptations of streams.
   *
   * @param schemaId identifier of the schema
   * @return {@code true} if the schema require update of streams
   */
  boolean requiresDataStreamUpdates(String schemaId);

  /**
   * Returns the cubes of a schema that require adaptions that cannot be done without service
   * interruptions.
   *
   * @param schemaId identifier of the schema
   * @return the names of the cubes requiring a restart
   */
  Set<String> dataCubesRequiringRestart(String schemaId);

  /**
   * Tests if the plan is empty.
   *
   * @return {@code true} if the plan is empty, {@code false} otherwise
   */
  boolean isEmpty();

  /**
   * Tests if the plan only contains {@link IUpdatePartialProviderAction UPDATE PROVIDER ACTIONS} and no
   * other kind of {@link IUpdatePivotAction ACTION} for the given schema and pivot.
   *
   * @param schemaId identifier of the schema
   * @param pivotId identifier of the pivot
   * @return {@code true} if the plan contains only {@link IUpdatePartialProviderAction actions on
   *     providers}, {@code false} otherwise
   */
  boolean onlyUpdatesProviders(String schemaId, String pivotId);
}
