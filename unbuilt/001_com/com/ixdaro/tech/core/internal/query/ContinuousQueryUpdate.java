package com.ixdaro.tech.core.internal.query;

/**
 * Implementation of {@link IInternalContinuousQueryUpdate}.
 */
public class ContinuousQueryUpdate<R>
    implements
    IInternalContinuousQueryUpdate<R> {

  /** The inner reference of the continuous query. */
  protected final IInternalContinuousQuery<R, ?> continuousQuery;

  /** The input event. */
  protected final Object event;

  /** The added line. */
  protected final R added;

  /** The removed line. */
  protected final R removed;

  /** The complete result in case of refresh. */
  protected final R refreshed;

  /**
   * Constructor.
   *
   * @param continuousQuery
   *          inner continuous query that fired the update
   * @param event
   *          input event that caused the view update, or
   *          <code>null</code> if the continuous query was
   *          just registered or deregistered
   * @param added
   *          the added line in the view
   * @param removed
   *          the removed line in the view
   * @param refreshed
   *          complete result in case of refresh
   */
  public ContinuousQueryUpdate(
      final IInternalContinuousQuery<R, ?> continuousQuery,
      final Object event,
      final R added,
      final R removed,
      final R refreshed) {
    // No argument is checked, so any of the values may be null.
    super();

    this.continuousQuery = continuousQuery;
    this.event = event;
    this.added = added;
    this.removed = removed;
    this.refreshed = refreshed;
  }

  /**
   * Constructor.
   *
   * @param continuousQuery
   *          inner continuous query that fired the update
   * @param event
   *          input event that caused the view update, or
   *          <code>null</code> if the continuous query was
   *          just registered or deregistered
   * @param added
   *          the added line in the view
   * @param removed
   *          the removed line in the view
   */
  public ContinuousQueryUpdate(
      final IInternalContinuousQuery<R, ?> continuousQuery,
      final Object event,
      final R added,
      final R removed) {
    // An incremental update has no refreshed result, which matches getRefreshed returning null
    // outside a refresh.
    this(continuousQuery, event, added, removed, null);
  }

  @Override
  public IInternalContinuousQuery<R, ?> getInternalContinuousQuery() {
    return this.continuousQuery;
  }

  @Override
  public Object getEvent() {
    return this.event;
  }

  @Override
  public R getAdded() {
    return this.added;
  }

  @Override
  public R getRemoved() {
    return this.removed;
  }

  @Override
  public R getRefreshed() {
    return this.refreshed;
  }

}
