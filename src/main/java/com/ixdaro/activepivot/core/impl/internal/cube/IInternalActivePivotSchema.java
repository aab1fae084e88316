package com.ixdaro.activepivot.core.impl.internal.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionManager;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.concurrent.CompletionStage;

/**
 * The internal interface of an {@link IActivePivotSchema}
 */
public interface IInternalActivePivotSchema
    extends IActivePivotSchema, IAgent, IExtendedPluginValue {

  @Override
  IInternalMultiVersionActivePivot retrieveActivePivot(String activePivotId);

  /**
   * @return an {@link ISchemaSelectionSession} representing the selected tables and fields.
   */
  ISchemaSelectionSession getSchemaSelectionSession();

  /**
   * @return the schema transaction manager
   */
  IActivePivotSchemaTransactionManager getTransactionManager();

  /**
   * Restarts this schema.
   *
   * @return a completion stage
   */
  CompletionStage<Void> restart();
}
