package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.exceptions.service.ServiceException;
import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a query is done, with an exception. */
@Getter
public final class ActivePivotQueryFailed extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotQueryFailed} class {@link #ACTIVEPIVOT_TAG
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

  /** The cause of the query failure. */
  private final Throwable cause;

  /** Constructor. */
  public ActivePivotQueryFailed(String pivotId, long duration, IQuery<?> query, Throwable cause) {
    super(pivotId);
    this.duration = duration;
    this.query = Objects.requireNonNull(query);
    // The cause must be non-null because getLevel derives the logging level from it.
    this.cause = Objects.requireNonNull(cause);
  }

  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  @Override
  public Level getLevel() {
    // The level comes from the cause rather than a fixed INFO, so failures can be logged more or
    // less severely depending on the exception.
    return ServiceException.getLoggingLevel(cause);
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This routes to the failed-query callback, which defaults to onUnknownEvent.
    handler.onActivePivotQueryFailed(this);
  }
}
