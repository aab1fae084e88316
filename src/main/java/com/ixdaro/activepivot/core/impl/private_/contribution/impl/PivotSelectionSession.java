/*
 * Scopes a schema-wide selection session to a single cube, named by pivotName. Every getter
 * forwards to the wrapped schema session, either to its selection mapping, which is keyed by the
 * pivot name, or to its feeding views and streams. The class keeps no state beyond its two final
 * fields, and nothing is cached, so each call reads whatever the schema session holds at that
 * moment.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a private constructor whose parameters follow the field order (schemaSession,
 * then pivotName), so instances can only be built through create.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class PivotSelectionSession implements IPivotSelectionSession {

  private final ISchemaSelectionSession schemaSession;
  private final String pivotName;

  public static IPivotSelectionSession create(
      @NonNull final String pivotName,
      @NonNull final ISchemaSelectionSession selectionSession) {
    // The arguments are passed in swapped order to match the constructor's field order.
    return new PivotSelectionSession(selectionSession, pivotName);
  }

  // OVERRIDES

  @Override
  public ISelectionMapping getSelectionMapping() {
    return this.schemaSession.getSelectionMapping();
  }

  @Override
  public ICondition getCondition() {
    // The condition is looked up again on every call rather than stored at construction time.
    return this.schemaSession
        .getSelectionMapping()
        .getPivotCondition(this.pivotName);
  }

  @Override
  public ISelection getCubeSelection() {
    return this.schemaSession
        .getSelectionMapping()
        .getFactSelection(this.pivotName);
  }

  @Override
  public StreamingViewId getCubeStreamingViewId() {
    return this.schemaSession
        .getSelectionMapping()
        .getFactViewId(this.pivotName);
  }

  @Override
  public IStreamedView getCubeStreamedView() {
    // This resolves in two steps: first the fact view id from the mapping, then the live stream
    // for that id from the schema session.
    final StreamingViewId viewId = getCubeStreamingViewId();
    return this.schemaSession.getStream(viewId);
  }

  @Override
  public StreamingViewId getHierarchyStreamingViewId(final HierarchyIdentifier hierarchyIdentifier) {
    // Hierarchy view ids are qualified with the pivot name because the selection mapping covers
    // the whole schema.
    final HierarchyIdentifierInSchema idInSchema =
        new HierarchyIdentifierInSchema(this.pivotName, hierarchyIdentifier);
    return this.schemaSession
        .getSelectionMapping()
        .getHierarchyViewId(idInSchema);
  }

  @Override
  public IStreamedView getHierarchyStreamedView(final HierarchyIdentifier hierarchyIdentifier) {
    // The view is looked up in the schema session's feeding views, not through getStream as the
    // cube view is.
    return this.schemaSession
        .getFeedingViews()
        .get(getHierarchyStreamingViewId(hierarchyIdentifier));
  }

  @Override
  public StreamingViewId getAggregateProviderStreamingViewId(final String providerName) {
    // The provider name is paired with this pivot's name to form the key into the schema-wide
    // mapping.
    final ProviderCoordinate idInSchema = ProviderCoordinate.at(this.pivotName, providerName);
    return this.schemaSession
        .getSelectionMapping()
        .getPartialProviderViewId(idInSchema);
  }

  @Override
  public IStreamedView getAggregateProviderStreamedView(final String providerName) {
    return this.schemaSession
        .getFeedingViews()
        .get(getAggregateProviderStreamingViewId(providerName));
  }

  @Override
  public IInternalDatabase getInternalDatabase() {
    return this.schemaSession.getInternalDatabase();
  }

  @Override
  public IDatabase getDatabase() {
    return this.schemaSession.getDatabase();
  }

  @Override
  public FieldFromSelection findFieldByAlias(final String alias) {

    // The field is resolved against the cube's streamed view and selection, together with the
    // schema that is current at the moment of the call.
    return FieldFromSelection.fromView(alias,
        getCubeStreamedView(),
        getCubeSelection(),
        this.schemaSession.getInternalDatabase().getCurrentSchema());
  }

}
