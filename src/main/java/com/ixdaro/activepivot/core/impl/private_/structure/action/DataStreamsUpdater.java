package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotBase;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaBuilder;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.private_.source.impl.SchemaSelectionSessionHolder;
import com.ixdaro.activepivot.core.impl.private_.source.impl.SelectionMappingContributor;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

/**
 * Responsible for updating data streams in an {@link ActivePivotSchema} and its pivots.
 *
 */
public final class DataStreamsUpdater {

  /** The schema whose data streams will be updated */
  private final ActivePivotSchema schema;

  /** The new description used to update the schema */
  private final IActivePivotSchemaDescription newDescription;

  /**
   * @param schema The schema that will be updated
   * @param newDescription The new description of a transaction to apply
   */
  public DataStreamsUpdater(
      final IActivePivotSchema schema, final IActivePivotSchemaDescription newDescription) {
    // The constructor accepts the interface but requires the ActivePivotSchema implementation; any
    // other schema fails the cast.
    this.schema = (ActivePivotSchema) schema;
    this.newDescription = newDescription;
  }

  /**
   * Update the data streams of this schema using the new description.
   */
  public void updateSchemaDataStreams() {
    // The database comes from the current session, while mapping and session are rebuilt from the
    // new description.
    final IDatabase database = this.schema.getSchemaSelectionSession().getDatabase();
    final IActivePivotFeedingPolicy feedingPolicy = this.schema.getFeedingPolicy();
    final ISelectionDescription databaseSelection = this.newDescription.getDatabaseSelection();
    // Mapping is computed against the database's current schema, so database-side changes are
    // picked up.
    final ISelectionMappingBuilder selectionMappingBuilder =
        feedingPolicy.createMappingBuilder(
            databaseSelection, database.getCurrentSchema());
    final ISelectionMapping newSelectionMapping =
        new SelectionMappingContributor(
            databaseSelection, selectionMappingBuilder, database.getCurrentSchema())
            .createSelectionMapping(this.newDescription);

    // Create a new schema selection session
    final ISchemaSelectionSession session =
        feedingPolicy.createSession(
            database, this.newDescription, newSelectionMapping);

    // Holder pairs the database selection with its session so both are replaced together in the
    // schema.
    final SchemaSelectionSessionHolder schemaSelectionSessionHolder =
        new SchemaSelectionSessionHolder(databaseSelection, session);

    // The branch flag is derived from the new description rather than kept from the previous
    // schema state.
    final boolean considerBranches =
        ActivePivotSchemaBuilder.shallConsiderBranches(this.newDescription);

    // Update the schema: schema data contributor and schema selection session will be replaced
    this.schema.updateSelectionAndDataContributor(schemaSelectionSessionHolder, considerBranches);
  }

  /**
   * Update the reference to the selection session.
   *
   * @param pivotId the ID of the pivot to update
   * @param selectionSession the new selection session to set to the pivot
   * @param baseRewriteContext the base rewrite context to use
   */
  public void updatePivotDataStreams(
      final String pivotId,
      final IPivotSelectionSession selectionSession,
      final BaseRewriteContext baseRewriteContext) {
    // Assumes the pivot id resolves to a MultiVersionActivePivot; otherwise the cast fails.
    final MultiVersionActivePivot multiVersionActivePivot =
        (MultiVersionActivePivot) this.schema.retrieveActivePivot(pivotId);

    // The update is recorded against the base the pivot exposes now; the function receives the
    // current rewritten base, which may differ from it.
    final ActivePivotBase previousBase = multiVersionActivePivot.getBase();

    baseRewriteContext.updateBase(
        previousBase, currentBase -> currentBase.spawnWithNewSelectionSession(selectionSession));
  }
}
