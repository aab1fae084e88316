package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryHandler;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuouslyQueryable;

import jakarta.annotation.Nullable;

import lombok.Getter;

/** Helper class that holds all continuous queries that are part of a {@link GaqRegistration}. */
public final class ContinuousQueriesHolder {

  /** The queriable object on which the query is registered. */
  private final IContinuouslyQueryable queryable;

  /**
   * The continuous query to register to obtain the cell set at the concerned locations (can be
   * <code>null</code> if no location to fetched).
   */
  @Nullable
  @Getter
  private IContinuousQuery<ICellSet, ?> continuousQuery;

  /** The listener to get aggregates continuous query. */
  @Getter
  private GetAggregatesListener listener;

  /**
   * The handler that should be used to obtain the full cell set at the missing locations (to be
   * completed by the continuous query) (can be <code>null</code> if no missing location).
   */
  private IMissingLocationsQueryHandler missingLocationsHandler;

  /** The listener for missing locations query. */
  @Getter
  private RegistrationStateAwareMissingLocationsQueryListener missingLocationsQueryListener;

  public ContinuousQueriesHolder(
      final IContinuouslyQueryable queryable,
      @Nullable final IContinuousQuery<ICellSet, ?> continuousQuery,
      final GetAggregatesListener listener,
      final IMissingLocationsQueryHandler missingLocationsHandler,
      final RegistrationStateAwareMissingLocationsQueryListener missingLocationsQueryListener) {
    this.queryable = queryable;
    this.continuousQuery = continuousQuery;
    this.listener = listener;
    this.missingLocationsHandler = missingLocationsHandler;
    this.missingLocationsQueryListener = missingLocationsQueryListener;
  }

  /**
   * Unregisters both queries and clears related attributes.
   */
  public synchronized void unregisterAll() {
    try {
      // The finally block makes sure the continuous query is unregistered even if unregistering
      // the missing-locations handler throws.
      this.unregisterMissingLocationHandler();
    } finally {
      // The null check makes repeated calls harmless: the query is unregistered once and its
      // fields are then cleared.
      if (null != this.continuousQuery) {
        this.queryable.unregisterContinuousQuery(this.continuousQuery.getName());
        this.continuousQuery = null;
        this.listener = null;
      }
    }
  }

  /**
   * Unregisters the missing locations handler and clears related attributes.
   */
  public synchronized void unregisterMissingLocationHandler() {
    // The null check makes this method idempotent; the handler is unregistered only once.
    if (null != this.missingLocationsHandler) {
      this.missingLocationsHandler.unregister();
      this.missingLocationsHandler = null;
      this.missingLocationsQueryListener = null;
    }
  }
}
