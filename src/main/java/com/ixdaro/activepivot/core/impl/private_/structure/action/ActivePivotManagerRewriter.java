package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.MultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotManager;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.PivotSelectionSession;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.transaction.PivotBaseRewriteContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IContextValuesDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IHierarchiesAndProvidersContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.cube.InternalDescriptionUtils;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.listener.IStructuralTransactionListener;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Strategy applying a structural rewrite on a whole {@link ActivePivotManager}.
 *
 * <p>Once the rewrite is completed, the structural transaction listeners can be notified of the
 * modified cubes.
 *
 */
public final class ActivePivotManagerRewriter {

  /** The previous manager. */
  private final ActivePivotManager manager;

  /** The new {@link IActivePivotManagerStructure}, describing the next structure of the manager. */
  private final IActivePivotManagerStructure newStructure;

  /** A helper for rewriting each pivot. */
  private final Map<String, RewriteHelper> contextPerPivot = new HashMap<>();

  /** The install plan. */
  private final IManagerStructureUpdatePlan plan;

  /** The structural transaction result. */
  private final StructuralTransactionResult databaseTransactionResult;

  /** The selection sessions for each pivot. */
  private final Map<String, IPivotSelectionSession> selectionSessions = new HashMap<>();

  /**
   * Strategy ctor.
   *
   * @param manager the shared manager
   * @param updatePlan the install plan
   * @param structure the new structure
   * @param transactionResult the structural transaction result
   */
  public ActivePivotManagerRewriter(
      ActivePivotManager manager,
      IManagerStructureUpdatePlan updatePlan,
      IActivePivotManagerStructure structure,
      StructuralTransactionResult transactionResult) {
    this.manager = manager;
    this.newStructure = structure;
    this.plan = updatePlan;
    this.databaseTransactionResult = transactionResult;

    // One helper is built per pivot id of every schema, distributed pivots included. The pivot
    // steps look the helper up by id, so a pivot missing here would fail there.
    this.manager
        .getSchemas()
        .values()
        .forEach(
            schema -> {
              final Set<String> pivotIds = schema.getPivotIds();
              pivotIds.forEach(
                  pivotId -> {
                    final PivotBaseRewriteContext baseRewriteContext =
                        new PivotBaseRewriteContext();
                    // The version context resolves bases through the base context, so a base
                    // becomes resolvable only after registerAllBases has recorded it.
                    final VersionRewriteContext versionRewriteContext =
                        new VersionRewriteContext(
                            baseRewriteContext::getNextBase,
                            databaseTransactionResult.getEpochMapper());

                    // Only the non-released versions are captured, and they are captured now. The
                    // same list later drives base registration and feeding.
                    contextPerPivot.put(
                        pivotId,
                        new RewriteHelper(
                            baseRewriteContext,
                            versionRewriteContext,
                            schema.getId(),
                            schema.retrieveActivePivot(pivotId).getVersionHistory()
                                .getNonReleasedVersions()));
                  });
            });
  }

  /** Apply the rewrite operation. */
  public void rewrite() {

    // Analyse plan to prevent mixing partial provider rewrite operations
    // with other rewrite operations.
    forEachPivot(this::checkNotMixingPartialProviderActionsWithOtherActions);

    // Register all bases
    forEachPivot(this::registerAllBases);

    // Update the data streams of every schema
    forEachSchema(this::updateDataStreams);

    // Update shared context tasks
    forEachPivot(this::updateSharedContext);

    // Update metadata
    forEachPivot(this::updateMetadata);

    // Rewrite internal base (in context), rewrites epoch for older versions
    forEachPivot(this::rewriteEpochs);

    // Add new elements in context of every active pivot
    forEachPivot(this::addNewElements);

    // Feed new components
    forEachPivot(this::feedNewComponents);

    // Now setup the multi version state
    forEachPivot(this::updateMultiVersionLegacy);

    // Restart distribution where needed
    forEachSchema(this::restartDistributionIfNeeded);

    // We can now replace the structure of the manager
    this.manager.replacePreviousStructure(this.newStructure);
  }

  /**
   * Update the previous legacy {@link MultiVersionActivePivot active pivot} with the new
   * structure.
   *
   * @param pivot the cube to update
   */
  private void updateMultiVersionLegacy(MultiVersionActivePivot pivot) {
    // The helper is expected to exist, because the constructor fills one for every pivot of every
    // schema.
    String pivotId = pivot.getId();
    RewriteHelper rewriteHelper = contextPerPivot.get(pivotId);

    IActivePivotInstanceDescription activePivotDescription =
        InternalDescriptionUtils.retrievePivotInstanceFromManager(
            this.newStructure.toDescription(), pivot.getId());
    String schemaId = rewriteHelper.schemaId();
    final ActivePivotSchema activePivotSchema =
        (ActivePivotSchema) this.manager.getSchemas().get(schemaId);
    final ContextCreator contextCreator =
        new ContextCreator(
            pivot,
            activePivotDescription,
            selectionSessions.get(pivotId),
            rewriteHelper.versionRewriteContext(),
            rewriteHelper.baseRewriteContext(),
            databaseTransactionResult);

    // Runs after feedNewComponents, so the selection session and base context handed over here
    // already carry the fed hierarchies and providers.
    activePivotSchema.updatePivot(pivotId, contextCreator.createRewriteContext());
  }

  private void restartDistributionIfNeeded(
      IInternalActivePivotSchema schema, IActivePivotSchemaStructure newStructure) {
    // The plan decides which data cubes of the schema restart. This step runs after every pivot
    // has been rewritten and before the manager structure is replaced.
    Set<String> pivotToRestart = this.plan.dataCubesRequiringRestart(schema.getId());
    ((ActivePivotSchema) schema).restartDistribution(pivotToRestart);
  }

  /**
   * For every cube, add all new elements of the plan to the rewrite context.
   *
   * @param pivot the cube to update
   */
  private void addNewElements(MultiVersionActivePivot pivot) {
    String pivotId = pivot.getId();
    RewriteHelper rewriteHelper = contextPerPivot.get(pivotId);
    IActivePivotDescription activePivotDescription =
        InternalDescriptionUtils.retrievePivotFromManager(
            this.newStructure.toDescription(), pivot.getId());
    String schemaId = rewriteHelper.schemaId();
    ISchemaSelectionSession schemaSelectionSession =
        ((IInternalActivePivotSchema) this.manager.getSchemas().get(schemaId))
            .getSchemaSelectionSession();

    // The session may already exist from updateDataStreams or updateMetadata. computeIfAbsent
    // reuses it, so every step shares one session per pivot.
    this.selectionSessions.computeIfAbsent(
        pivotId, pivotIdentifier -> PivotSelectionSession.create(pivotId, schemaSelectionSession));

    AddNewElementsVisitor addNewElementsVisitor =
        new AddNewElementsVisitor(
            pivot,
            selectionSessions.get(pivotId),
            activePivotDescription,
            rewriteHelper.baseRewriteContext());
    // Only the actions of this pivot are visited.
    this.plan.accept(pivotId, addNewElementsVisitor);
  }

  /**
   * Feed new components to the contribution system.
   *
   * @param pivot the pivot
   */
  private void feedNewComponents(MultiVersionActivePivot pivot) {
    final String pivotId = pivot.getId();
    final RewriteHelper rewriteHelper = contextPerPivot.get(pivotId);
    final PivotBaseRewriteContext baseRewriteContext = rewriteHelper.baseRewriteContext();
    final String schemaId = rewriteHelper.schemaId();

    ISchemaSelectionSession schemaSelectionSession =
        ((IInternalActivePivotSchema) this.manager.getSchemas().get(schemaId))
            .getSchemaSelectionSession();

    // Both collections are filled by the visitor and then read by the feeder, so the visit must
    // come first.
    final Map<StreamingViewId, Collection<HierarchyIdentifier>> newHierarchiesPerStreamingView =
        new HashMap<>();
    final List<ProviderCoordinate> newProviders = new ArrayList<>();

    // The next base is used so that the hierarchy lookup sees the metadata after updateMetadata
    // and addNewElements have run.
    final CubeBase nextBase =
        baseRewriteContext.getNextBase(pivot.getBase().getCube().getBase());
    AccumulateNewComponentsVisitor accumulateNewComponentsVisitor =
        new AccumulateNewComponentsVisitor(
            pivotId,
            schemaSelectionSession.getSelectionMapping(),
            nextBase.getMetadata(),
            newHierarchiesPerStreamingView,
            newProviders);
    this.plan.accept(pivotId, accumulateNewComponentsVisitor);

    final VersionRewriteContext versionRewriteContext = rewriteHelper.versionRewriteContext();

    // The holder wraps the rewritten provider holder base, not the current one, so newly added
    // providers are fed.
    MultiVersionAggregateProviderHolder aggregateProviderHolder =
        new MultiVersionAggregateProviderHolder(
            (AggregateProviderHolderBase)
                baseRewriteContext.getNextBase(
                    pivot.getBase()
                        .getCube()
                        .getBase()
                        .getAggregateProviderHolderBase()));

    // Reuses the session created by an earlier step.
    IPivotSelectionSession pivotSelectionSession =
        this.selectionSessions.computeIfAbsent(
            pivotId, pivotIdentifier -> PivotSelectionSession.create(pivotId, schemaSelectionSession));

    CubeFeeder cubeFeeder =
        new CubeFeeder(
            pivot,
            newHierarchiesPerStreamingView,
            newProviders,
            aggregateProviderHolder,
            pivot.getBase()
                .createFeedHoldFactory(
                    pivot.getBase().getCube(),
                    aggregateProviderHolder,
                    pivotSelectionSession,
                    pivot.getBase().getDictionaryProvider()),
            schemaSelectionSession,
            versionRewriteContext,
            rewriteHelper.registeredVersions());
    // Feeding is limited to the new hierarchies and providers. The registered non-released
    // versions are passed along so older versions get the new components too.
    IHierarchiesAndProvidersContributor hierarchiesAndProvidersContributor =
        cubeFeeder.createHierarchiesAndProvidersContributor();

    // Trigger the feeding
    hierarchiesAndProvidersContributor.performContribution();
  }

  /**
   * Returns true when the plan changes only providers for this pivot. Both the metadata rewrite
   * and the epoch rewrite then avoid updating in place.
   */
  private boolean avoidInPlaceUpdate(RewriteHelper rewriteHelper, String pivotId) {
    return this.plan.onlyUpdatesProviders(rewriteHelper.schemaId(), pivotId);
  }

  /**
   * Updates the metadata of a pivot.
   *
   * @param pivot pivot to update
   */
  private void updateMetadata(MultiVersionActivePivot pivot) {
    // This step must run before rewriteEpochs and addNewElements, because those read the next base
    // this step produces.
    String pivotId = pivot.getId();
    RewriteHelper rewriteHelper = contextPerPivot.get(pivotId);
    final String schemaId = rewriteHelper.schemaId();
    ISchemaSelectionSession schemaSelectionSession =
        ((IInternalActivePivotSchema) this.manager.getSchemas().get(schemaId))
            .getSchemaSelectionSession();

    // The id passed to the lambda is the same pivot id, so the session is keyed consistently with
    // the other steps.
    IPivotSelectionSession pivotSelectionSession =
        this.selectionSessions.computeIfAbsent(
            pivotId, id -> PivotSelectionSession.create(id, schemaSelectionSession));

    CubeMetadataUpdater metadataUpdater = new CubeMetadataUpdater(pivotSelectionSession);

    IActivePivotDescription activePivotDescription =
        InternalDescriptionUtils.retrievePivotFromManager(
            this.newStructure.toDescription(), pivotId);

    metadataUpdater.rewriteWithNewMetadata(
        pivot,
        activePivotDescription,
        rewriteHelper.baseRewriteContext(),
        avoidInPlaceUpdate(rewriteHelper, pivotId));
  }

  /**
   * Update the shared context values of the pivot with those of its new description.
   *
   * @param pivot the pivot to update
   */
  private void updateSharedContext(MultiVersionActivePivot pivot) {
    // Runs before updateMetadata and works on the same base context, so both steps build on one
    // next base.
    RewriteHelper rewriteHelper = contextPerPivot.get(pivot.getId());
    IActivePivotDescription activePivotDescription =
        InternalDescriptionUtils.retrievePivotFromManager(
            this.newStructure.toDescription(), pivot.getId());
    PivotBaseRewriteContext baseRewriteContext = rewriteHelper.baseRewriteContext();
    IContextValuesDescription newContext = activePivotDescription.getSharedContexts();
    SharedContextUpdater sharedContextUpdater = new SharedContextUpdater();
    sharedContextUpdater.updateSharedContext(pivot, baseRewriteContext, newContext);
  }

  /**
   * Rewrite epoch for every versions of a cube. We need to rewrite epoch of older versions.
   *
   * @param pivot the pivot to update
   */
  private void rewriteEpochs(IInternalMultiVersionActivePivot pivot) {
    // The cast holds because forEachPivot supplies only MultiVersionActivePivot instances.
    MultiVersionActivePivot multiVersionActivePivot = (MultiVersionActivePivot) pivot;
    CubeBase previousBase = multiVersionActivePivot.getBase().getCube().getBase();
    RewriteHelper rewriteHelper = contextPerPivot.get(pivot.getId());
    BaseRewriteContext baseRewriteContext = rewriteHelper.baseRewriteContext();
    // Epochs are mapped through the database transaction's epoch mapper, so pivot versions stay
    // aligned with the rewritten store epochs.
    final StructuralTransactionEpochConfig config =
        new StructuralTransactionEpochConfig(
            this.databaseTransactionResult.getEpochMapper()::rewriteEpoch,
            avoidInPlaceUpdate(rewriteHelper, pivot.getId()));

    // Assumes an earlier step registered a next base for the current cube base. Otherwise
    // getNextBase has nothing rewritten to return.
    baseRewriteContext.getNextBase(previousBase).rewriteEpochs(baseRewriteContext, config);
  }

  /**
   * Update the data streams of the schema and of each of its pivots, if the plan requires it.
   *
   * @param schema Actual schema to update
   * @param newSchemaStructure Next schema, will be used to retrieve all new components
   */
  private void updateDataStreams(
      IInternalActivePivotSchema schema, IActivePivotSchemaStructure newSchemaStructure) {

    final String schemaId = schema.getId();
    // When no update is required, no session is created here, and later steps create them on
    // demand.
    if (this.plan.requiresDataStreamUpdates(schemaId)) {
      final IActivePivotSchemaDescription newDescription =
          newSchemaStructure.toDescription().getActivePivotSchemaDescription();
      // Update all data streams for contribution
      DataStreamsUpdater dataStreamsUpdater = new DataStreamsUpdater(schema, newDescription);
      // Schema streams are updated before the pivot streams, which then attach to them through
      // each pivot's selection session.
      dataStreamsUpdater.updateSchemaDataStreams();

      // Ensure selection sessions exists for all pivots
      schema.getPivotIds().forEach(pivotId -> this.selectionSessions.computeIfAbsent(
          pivotId,
          pivotIdentifier -> PivotSelectionSession.create(pivotId, schema.getSchemaSelectionSession())));

      // Update data stream in all context created before
      schema
          .getPivotIds()
          .forEach(
              pivotId -> {
                // Relies on the constructor having made a helper for every pivot id of the schema.
                final PivotBaseRewriteContext baseRewriteContext =
                    this.contextPerPivot.get(pivotId).baseRewriteContext();
                dataStreamsUpdater.updatePivotDataStreams(
                    pivotId, this.selectionSessions.get(pivotId), baseRewriteContext);
              });
    }
  }

  private void checkNotMixingPartialProviderActionsWithOtherActions(
      IInternalMultiVersionActivePivot pivot) {
    // Runs first across all pivots, so a plan that mixes action kinds is rejected before any pivot
    // is changed.
    this.plan.accept(pivot.getId(), new PartialProviderActionMixingChecker());
  }

  private void registerAllBases(IInternalMultiVersionActivePivot pivot) {
    // Every base of every non-released version is registered before any step asks for a next base.
    RewriteHelper rewriteHelper = contextPerPivot.get(pivot.getId());

    List<? extends IInternalActivePivotVersion> versions = rewriteHelper.registeredVersions();
    PivotBaseRewriteContext baseContext = rewriteHelper.baseRewriteContext();
    for (IInternalActivePivotVersion version : versions) {
      version.registerUnderlyingBases(baseContext::registerBase);
    }
  }

  /**
   * Run the given action on each non-distributed activepivot in the manager.
   *
   * @param actionToApply The action to run
   */
  private void forEachPivot(Consumer<MultiVersionActivePivot> actionToApply) {
    // Distributed pivots are skipped in every per-pivot step, though they still get a helper.
    this.manager.getActivePivots().values().stream()
        .map(MultiVersionActivePivot.class::cast)
        .filter(Predicate.not(MultiVersionActivePivot::isDistributed))
        .forEach(actionToApply);
  }

  /**
   * Run the given action on each schema in the manager along with the corresponding schema in the
   * manager's future schema.
   *
   * @param actionToApply The actionToApply to run
   */
  private void forEachSchema(
      BiConsumer<IInternalActivePivotSchema, IActivePivotSchemaStructure> actionToApply) {
    // A schema absent from the new structure is passed along with whatever getSchema returns for
    // its id.
    this.manager
        .getSchemas()
        .values()
        .stream()
        .map(IInternalActivePivotSchema.class::cast)
        .forEach(schema -> actionToApply.accept(schema, this.newStructure.getSchema(schema.getId())));
  }

  /** Dispatch the update messages to the structural transaction listeners. */
  public void notifyListeners() {
    // Collect the update events
    final Set<String> modifiedCubes = new HashSet<>();
    // Only non-distributed pivots are scanned. Added and removed cube sets are always reported
    // empty.
    final StructuralTransactionInfoCollector infoCollector =
        new StructuralTransactionInfoCollector(modifiedCubes);
    this.forEachPivot(pivot -> this.plan.accept(pivot.getId(), infoCollector));

    final IStructuralTransactionListener.StructuralTransactionInfo structuralTransactionInfo =
        new IStructuralTransactionListener.StructuralTransactionInfo(
            modifiedCubes, Collections.emptySet(), Collections.emptySet());

    // Dispatch them
    this.manager.notifyStructuralTransactionListeners(structuralTransactionInfo);
  }

  /** A helper used during the rewrite process. */
  private record RewriteHelper(
      PivotBaseRewriteContext baseRewriteContext,
      VersionRewriteContext versionRewriteContext,
      String schemaId,
      List<? extends IInternalActivePivotVersion> registeredVersions) {}
}
