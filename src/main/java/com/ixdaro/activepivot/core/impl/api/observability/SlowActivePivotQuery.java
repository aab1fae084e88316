package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a query takes too much time. */
@Getter
public final class SlowActivePivotQuery extends AActivePivotHealthEvent {

  /** The tags associated with the {@link SlowActivePivotQuery} class. */
  private static final Set<String> TAGS = Set.of(ACTIVEPIVOT_TAG, QUERY_TAG);

  /** The time it took to process the query. */
  private final long duration;

  /**
   * The query itself.
   *
   * @see IQuery
   */
  private final IQuery<?> query;

  /** The time limit after which a query is deemed slow. */
  private final int timeLimit;

  /** Constructor. */
  public SlowActivePivotQuery(String pivotId, long duration, IQuery<?> query, int timeLimit) {
    super(pivotId);
    this.duration = duration;
    // A null query throws NullPointerException here, while the duration and time limit are stored
    // without checks.
    this.query = Objects.requireNonNull(query);
    // The time limit is an int while the duration is a long, and nothing here checks that the
    // duration actually exceeds the limit.
    this.timeLimit = timeLimit;
  }

  @Override
  public Set<String> getTags() {
    // Unlike the other query events, this set is private and built on its own, though its contents
    // match ActivePivotQueryStarted's tags.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    // This is the only event here with a fixed WARNING level; the others are INFO, apart from
    // failed queries, whose level depends on the cause.
    return Level.WARNING;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    handler.onSlowActivePivotQuery(this);
  }
}
