package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.observability.internal.health.AAuthenticatedHealthEvent;

import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a query starts being processed by a pivot. */
@Getter
public final class ActivePivotQueryStarted extends AAuthenticatedHealthEvent
    implements IActivePivotHealthEventHandler.IActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotQueryStarted} class {@link #ACTIVEPIVOT_TAG
   * activepivot}, {@link #QUERY_TAG query}.
   */
  /* package-private: because used by the other query events */
  static final Set<String> TAGS = Set.of(ACTIVEPIVOT_TAG, QUERY_TAG);

  /** The query which is started. */
  private final IQuery<?> query;

  /** Constructor. */
  public ActivePivotQueryStarted(IQuery<?> query) {
    // Unlike the other query events, the query is not null-checked here, and no pivot id is stored
    // because this class does not extend AActivePivotHealthEvent.
    this.query = query;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public Set<String> getTags() {
    // This set is reused by the cancelled, done and failed events, so editing it changes their
    // tags too.
    return TAGS;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This dispatches to the started-query callback, which defaults to onUnknownEvent.
    handler.onActivePivotQueryStarted(this);
  }
}
