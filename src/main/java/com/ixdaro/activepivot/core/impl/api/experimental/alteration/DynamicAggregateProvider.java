package com.ixdaro.activepivot.core.impl.api.experimental.alteration;

import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

/**
 * Entry point for the dynamic aggregate provider workflow which allows to create or drop one or
 * several partial aggregate providers of a {@link CompositeAggregateProviderDescription}
 * directly on the {@link com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot
 * IMultiVersionActivePivot}.
 * <p>
 * This class eventually performs actions on the normal {@link IStructuralTransaction} interface
 * In order to update the partialProviders of an existing
 * {@link CompositeAggregateProviderDescription}.
 *
 */
public final class DynamicAggregateProvider {

  private DynamicAggregateProvider() {
    // Private constructor
  }

  /**
   * Entry point to modify the aggregate providers of a {@link CompositeAggregateProviderDescription}.
   *
   * @param manager         The {@link IActivePivotManager} to update
   * @param updaterConsumer A {@link Consumer Consumer} that consumes an {@link IStructuralTransaction}
   *                        and applies the {@link IStructuralTransaction#addNewPartialAggregateProvider(String,
   *                        IPartialProviderDefinition)} and {@link
   *                        IStructuralTransaction#removePartialAggregateProvider(String, String)}
   *                        methods as many times as necessary
   * @see IStructuralTransaction
   */
  public static void updateAggregateProviders(
    IActivePivotManager manager,
    Consumer<IStructuralTransaction> updaterConsumer
  ) {
    // Fails before any structure update starts when the dynamic aggregate provider feature is off.
    FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.DYNAMIC_AGGREGATE_PROVIDER);
    // The cast assumes every manager passed here also implements the internal manager interface;
    // any other implementation throws ClassCastException.
    var internalManager = (IInternalActivePivotManager) manager;
    // All add and remove calls made by the consumer go through one structure update, so they are
    // applied together rather than one at a time.
    internalManager.updateStructure(
      managerUpdater ->
        updaterConsumer.accept(new AggregateProviderStructuralTransaction(manager, managerUpdater))
    );
  }

  /**
   * Structural transaction to add or remove partial aggregate providers on a specific pivot of an
   * {@link IActivePivotManager}.
   * Used to update aggregate providers with
   * {@link DynamicAggregateProvider#updateAggregateProviders(IActivePivotManager, Consumer)}.
   *
   */
  public interface IStructuralTransaction {

    /**
     * Adds a {@link IPartialProviderDefinition} to the aggregate provider of the given pivot
     * (while keeping others intact). The description of the pivot as well as all objects related to
     * the composite aggregate provider of the specified pivot are modified.
     *
     * @param pivotId            Id of the impacted pivot.
     * @param partialProviderDef The partial aggregate provider definition to be added to the
     *                           aggregate provider of
     *                           pivot <code>pivotId</code> and process its data.
     * @return this {@link IStructuralTransaction} instance
     */
    IStructuralTransaction addNewPartialAggregateProvider(
      String pivotId,
      IPartialProviderDefinition partialProviderDef
    );

    /**
     * Removes a {@link IPartialProviderDefinition} from the aggregate provider of the given pivot
     * (while keeping others intact).
     * The description of the pivot as well as all objects related to the composite aggregate
     * provider of the specified pivot are modified.
     *
     * @param pivotId         The Id of the pivot to which the aggregate provider with the
     *                        specified name should be removed.
     * @param partialProvider The partial aggregate provider's name to be removed from
     *                        the aggregate provider of the pivot specified
     *                        by <code>pivotId</code>.
     * @return this {@link IStructuralTransaction} instance
     */
    IStructuralTransaction removePartialAggregateProvider(String pivotId, String partialProvider);

    /**
     * Retrieves the copy of the definitions of the currently set partial providers.
     *
     * <p>This list is a copy of the existing providers. It can be safely altered
     *
     * @param pivotId The pivot id
     * @return A list of the partial providers of the aggregate provider of the pivot.
     * identified by <code>pivotId</code>.
     */
    List<IPartialProviderDefinition> getPartialProviderDefinitions(String pivotId);
  }

  /**
   * Implementation of {@link IStructuralTransaction} that delegates the partialProvider-related
   * calls to the manager updater of a structure update.
   * <p>
   * This implementation is passed to the consumer by
   * {@link DynamicAggregateProvider#updateAggregateProviders(IActivePivotManager, Consumer)}
   * within its transactional processing.
   *
   */
  @RequiredArgsConstructor
  private static class AggregateProviderStructuralTransaction implements IStructuralTransaction {
    /**
     * Kept to read the current pivot descriptions; writes go through the manager updater instead.
     */
    private final IActivePivotManager manager;

    /**
     * Every change is routed through this updater, so it only takes effect as part of the
     * enclosing structure update.
     */
    private final IActivePivotManagerUpdaterInterfaces.ICanUpdateManager managerUpdater;

    @Override
    public IStructuralTransaction addNewPartialAggregateProvider(
      String pivotId,
      IPartialProviderDefinition partialProviderDef
    ) {
      // The pivot id is resolved by the updater on each call, so several pivots can be changed in
      // one transaction.
      managerUpdater.updateCube(pivotId).withNewPartialAggregateProvider(partialProviderDef);
      return this;
    }

    @Override
    public IStructuralTransaction removePartialAggregateProvider(
      String pivotId,
      String partialProviderName
    ) {
      // Removal is by name; the updater decides what happens when no provider carries that name.
      managerUpdater.updateCube(pivotId).removePartialAggregateProvider(partialProviderName);
      return this;
    }

    @Override
    public List<IPartialProviderDefinition> getPartialProviderDefinitions(String pivotId) {
      // Reads from the manager, not the updater, so the list reflects the published description
      // and not changes queued earlier in this transaction. The list is copied so callers can
      // alter it without touching the description.
      return new ArrayList<>(
        manager
          .getActivePivot(pivotId)
          .getDescription()
          .getAggregateProvider()
          .getPartialProviders()
      );
    }
  }
}
