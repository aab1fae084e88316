package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a query is done (it does not mean it was successful). */
@Getter
public final class ActivePivotQueryDone extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotQueryDone} class {@link #ACTIVEPIVOT_TAG
   * activepivot}, {@link #QUERY_TAG query}.
   */
  static final Set<String> TAGS = ActivePivotQueryStarted.TAGS;

  /** The time it took to process the query. */
  private final long duration;

  /**
   * The query itself.
   *
   * @see IQuery
   */
  private final IQuery<?> query;

  /** Constructor. */
  public ActivePivotQueryDone(String pivotId, long duration, IQuery<?> query) {
    super(pivotId);
    // The duration is stored unchecked, and its unit is whatever the caller passes in.
    this.duration = duration;
    // A null query throws NullPointerException here.
    this.query = Objects.requireNonNull(query);
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public Set<String> getTags() {
    // The tags are shared with ActivePivotQueryStarted, so done and started events carry the same
    // tags.
    return TAGS;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This calls the done-query callback, which is also its path for failed queries only if the
    // emitter sends both.
    handler.onActivePivotQueryDone(this);
  }
}
