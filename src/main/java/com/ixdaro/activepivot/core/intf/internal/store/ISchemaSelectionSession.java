package com.ixdaro.activepivot.core.intf.internal.store;

import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;

/**
 * Session over the streamed views that feed one schema selection; it must be closed when no longer
 * needed.
 */
public interface ISchemaSelectionSession extends AutoCloseable {

  /** Returns the database that contains the base stores and views for the selection. */
  IDatabase getDatabase();

  /** Returns the database that contains the base stores and views for the selection. */
  IInternalDatabase getInternalDatabase();

  /**
   * Returns the {@link ISelection} corresponding to this {@link ISchemaSelectionSession}.
   */
  ISelection getSchemaSelection();

  /**
   * Returns the streamed view with the given identifier.
   *
   * @param viewId The identifier of the view for which to get the stream
   * @return the streamed view corresponding the given identifier
   */
  IStreamedView getStream(StreamingViewId viewId);

  /**
   * Returns the {@link IStreamedView STREAMED VIEWS} feeding the schema.
   *
   * @return a map of {@link IStreamedView} indexed by their {@link StreamingViewId}.
   */
  @Deprecated
  Map<StreamingViewId, IStreamedView> getFeedingViews();

  /**
   * Returns the {@link ISelectionMapping.StreamViewType#FED_FROM_FACTS FACT STREAMED VIEWS}.
   *
   * @return a map of {@link IStreamedView} indexed by their {@link StreamingViewId}.
   */
  Map<StreamingViewId, IStreamedView> getFactViews();

  /**
   * Narrows AutoCloseable.close so that closing the session declares no checked exception.
   */
  @Override
  void close();

  /**
   * Returns the mapping between the fields of the views, the fields of the underlying base store
   * and the actual {@link HierarchyIdentifier PIVOT HIERARCHIES}.
   */
  ISelectionMapping getSelectionMapping();
}
