package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a query is cancelled. */
@Getter
public final class ActivePivotQueryCancelled extends AActivePivotHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotQueryCancelled} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #QUERY_TAG query}.
   */
  static final Set<String> TAGS = ActivePivotQueryStarted.TAGS;

  /** The cancelled query. */
  private final IQuery<?> query;

  /** The reason why the query was cancelled. */
  private final String reason;

  /** Constructor. */
  public ActivePivotQueryCancelled(String pivotId, IQuery<?> query, String reason) {
    super(pivotId);
    // A null query is rejected; the reason is stored as given and may be null.
    this.query = Objects.requireNonNull(query);
    this.reason = reason;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public Set<String> getTags() {
    // These are the started event's tags (activepivot and query), with no realtime tag, unlike the
    // continuous query events.
    return TAGS;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This dispatches to the cancelled-query callback, which defaults to onUnknownEvent.
    handler.onActivePivotQueryCancelled(this);
  }
}
