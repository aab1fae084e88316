package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/**
 * Event emitted when a continuous query is unregistered from a pivot.
 *
 * @see ActivePivotContinuousQueryRegistered
 */
@Getter
public final class ActivePivotContinuousQueryUnregistered extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotContinuousQueryUnregistered} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #QUERY_TAG query}, {@link #REALTIME_TAG realtime}.
   */
  static final Set<String> TAGS = ActivePivotContinuousQueryRegistered.TAGS;

  /**
   * The unregistered query.
   *
   * @see IQuery
   */
  private final IQuery<?> query;

  /** Constructor. */
  public ActivePivotContinuousQueryUnregistered(String pivotId, IQuery<?> query) {
    super(pivotId);
    // A null query is rejected here, unlike the pivot id, which the superclass accepts as given.
    this.query = Objects.requireNonNull(query);
  }

  @Override
  public Set<String> getTags() {
    // This set is the registered event's set, so any change to those tags also changes the tags of
    // unregistered events.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This calls the unregistered-query callback, which defaults to onUnknownEvent when it is not
    // overridden.
    handler.onActivePivotContinuousQueryUnregistered(this);
  }
}
