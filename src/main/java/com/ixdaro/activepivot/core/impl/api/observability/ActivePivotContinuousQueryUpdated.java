package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/**
 * Event emitted when a continuous query is updated on a pivot, i.e. when a real
 * time query is unregistered and another registered on the same area in the pivot.
 *
 * @see ActivePivotContinuousQueryRegistered
 */
@Getter
public final class ActivePivotContinuousQueryUpdated extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotContinuousQueryUpdated} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #QUERY_TAG query}, {@link #REALTIME_TAG realtime}.
   */
  static final Set<String> TAGS = ActivePivotContinuousQueryRegistered.TAGS;

  /** The registered query for a {@link #oldQuery} area. */
  private final IQuery<?> newQuery;

  /** The unregistered real time query for a {@link #newQuery} area. */
  private final IQuery<?> oldQuery;

  /** Constructor. */
  public ActivePivotContinuousQueryUpdated(String pivotId, IQuery<?> newQuery, IQuery<?> oldQuery) {
    super(pivotId);
    // Only the new query must be non-null; a null here throws NullPointerException when the event
    // is built.
    this.newQuery = Objects.requireNonNull(newQuery);
    // The old query is stored with no null check, so handlers reading getOldQuery must be ready
    // for null.
    this.oldQuery = oldQuery;
  }

  @Override
  public Set<String> getTags() {
    // The tags are shared with the registered event, so updates are tagged exactly like a fresh
    // registration.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This routes to the updated-query callback, which falls back to onUnknownEvent unless
    // overridden.
    handler.onActivePivotContinuousQueryUpdated(this);
  }
}
