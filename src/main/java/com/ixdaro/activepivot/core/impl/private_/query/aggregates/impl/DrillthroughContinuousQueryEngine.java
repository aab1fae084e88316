/*
 * Keeps one database list-stream registration for each registered drillthrough continuous query,
 * so the query gets streamed rows that match its condition. register compiles a list query on the
 * cube selection's base store, registers the query itself as the stream listener on its branch,
 * and records that registration in an identity map. unregister removes the entry and stops it.
 * Both paths call the superclass first.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ADrillthroughContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IDrillthroughContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.api.query.RegistrationOptions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import lombok.Data;

public class DrillthroughContinuousQueryEngine extends ADrillthroughContinuousQueryEngine {

  private final IPivotSelectionSession schemaSelectionSession;
  /**
   * Keyed by identity, so two equal but distinct query objects each get their own feed. The
   * synchronized wrapper makes putIfAbsent and remove atomic across threads.
   */
  private final Map<IDrillthroughContinuousQuery, DrillthroughFeed> listeners =
      Collections.synchronizedMap(new IdentityHashMap<>());

  public DrillthroughContinuousQueryEngine(IPivotSelectionSession schemaSelectionSession) {
    this.schemaSelectionSession = schemaSelectionSession;
  }

  @Override
  public void register(IDrillthroughContinuousQuery query) {
    super.register(query);
    final IPreparedListQuery viewQuery =
        schemaSelectionSession
            .getDatabase()
            .getQueryManager()
            .listQuery()
            .forTable(schemaSelectionSession.getCubeSelection().getBaseStore())
            .withCondition(query.getCondition())
            .withAliasedFields(schemaSelectionSession.getCubeSelection().getFields())
            .compile();

    IStreamedViewListenerRegistration registration =
        schemaSelectionSession
            .getDatabase()
            .getDataStreamer()
            .registerListStreamView(
                viewQuery,
                query,
                RegistrationOptions.builder()
                    .branch(query.getBranch())
                    .dictionarized(true)
                    .build());
    DrillthroughFeed feed = new DrillthroughFeed(registration);
    // A duplicate is only detected after the new stream is registered. That stream must be stopped
    // before throwing, or it keeps streaming with no map entry left to unregister it.
    DrillthroughFeed previous = this.listeners.putIfAbsent(query, feed);
    if (previous != null) {
      IllegalStateException error = new IllegalStateException("Query already registered");
      try {
        this.stopFeed(feed);
      } catch (RuntimeException e) {
        // A failure while stopping is attached to the duplicate error instead of replacing it.
        error.addSuppressed(e);
      }
      throw error;
    }
  }

  @Override
  public void unregister(IDrillthroughContinuousQuery query) {
    super.unregister(query);
    // For an unknown query no feed is found, so only the superclass call has an effect.
    DrillthroughFeed feed = this.listeners.remove(query);
    if (feed != null) {
      this.stopFeed(feed);
    }
  }

  private void stopFeed(final DrillthroughFeed feed) {
    feed.getRegistration().unregister();
  }

  @Data
  private static class DrillthroughFeed {
    private final IStreamedViewListenerRegistration registration;
  }
}
