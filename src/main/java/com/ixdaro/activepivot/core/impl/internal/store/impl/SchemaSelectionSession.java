/*
 * Bundles a database, its selection mapping and two maps of streamed views into one session. The
 * schema selection is read through the mapping, and fact views are looked up by id in factViews.
 * Closing the session deletes every view in feedingViews through the internal database's data
 * streamer. Equality is based on the database alone.
 */
package com.ixdaro.activepivot.core.impl.internal.store.impl;

import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Implementation of {@link ISchemaSelectionSession}.
 *
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SchemaSelectionSession implements ISchemaSelectionSession {

  /**
   * Equality and hash code use this field only, so two sessions on the same database compare equal
   * whatever their mappings or views hold.
   */
  @EqualsAndHashCode.Include
  private final IDatabase database;
  private final ISelectionMapping selectionMapping;
  /**
   * The views that will receive new facts when the fact data is put into this session
   */
  private final Map<StreamingViewId, IStreamedView> factViews;
  /**
   * Intermediate views forwarding facts to the final views
   */
  private final Map<StreamingViewId, IStreamedView> feedingViews;

  @Override
  public String toString() {
    return "Selection session on database [" + database + "]";
  }

  @Override
  public ISelection getSchemaSelection() {
    return getSelectionMapping().getSchemaSelection();
  }

  @Override
  public IDatabase getDatabase() {
    return database;
  }

  @Override
  public IInternalDatabase getInternalDatabase() {
    // close relies on this internal view of the database to reach the data streamer.
    return BackdoorGetter.access(database);
  }

  @Override
  public IStreamedView getStream(StreamingViewId id) {
    // Only factViews is searched. An unknown id throws a NullPointerException whose message names
    // the id, instead of returning null.
    return Objects.requireNonNull(factViews.get(id), () -> "No view for id " + id);
  }

  @Override
  public void close() {
    final IInternalDatabase internalDb = getInternalDatabase();
    // The bound method reference calls getDataStreamer once, when the reference is built. Only the
    // feeding views are deleted; factViews is not touched here.
    feedingViews.values().forEach(internalDb.getDataStreamer()::deleteStreamedView);
  }
}
