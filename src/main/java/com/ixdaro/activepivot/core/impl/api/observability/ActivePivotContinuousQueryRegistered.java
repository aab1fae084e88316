package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a continuous query is registered to a pivot. */
@Getter
public final class ActivePivotContinuousQueryRegistered extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotContinuousQueryRegistered} class: {@link
   * IActivePivotHealthEvent#ACTIVEPIVOT_TAG activepivot}, {@link IActivePivotHealthEvent#QUERY_TAG
   * query}, {@link IActivePivotHealthEvent#REALTIME_TAG realtime}.
   */
  /* package-private: because used by the other continuous query events */
  static final Set<String> TAGS = Set.of(ACTIVEPIVOT_TAG, QUERY_TAG, REALTIME_TAG);

  /** @see IQuery */
  private final IQuery<?> query;

  /** Constructor. */
  public ActivePivotContinuousQueryRegistered(String pivotId, IQuery<?> query) {
    super(pivotId);
    // A null query fails here with a NullPointerException, before the event can reach any handler.
    this.query = Objects.requireNonNull(query);
  }

  @Override
  public Set<String> getTags() {
    // The same set instance is shared with the unregistered and updated events, so all three
    // continuous query events always carry identical tags.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This dispatches to the registered-query callback, which falls back to onUnknownEvent unless
    // the handler overrides it.
    handler.onActivePivotContinuousQueryRegistered(this);
  }
}
