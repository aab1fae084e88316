package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Limit on the time allowed for a query to be executed.
 * <p>
 * Note: this limit only considers the time taken by the query itself. Time taken by resolving
 * administrative matters will not be taken into account for this limit (for instance: renewing the
 * db vector).
 *
 */
public interface IQueriesTimeLimit extends IContextValue {

  /* Default value */
  public static final int DEFAULT = 30;

  /**
   * The time limit at which any query is stopped (throw a QueryTimedOutException).
   *
   * @return a time limit (in seconds)
   */
  public int getTimeLimitInSeconds();

  /**
   * Fetches the time limit in a user context.
   *
   * @param context the user context (may be null)
   *
   * @return the time limit in the user context (may be null).
   */
  public static IQueriesTimeLimit getFromContext(final IContext context) {
    // A null context yields null, so callers must fall back to DEFAULT themselves.
    return context != null ? context.get(IQueriesTimeLimit.class) : null;
  }


  /**
   * Fetches the time limit in a context snapshot.
   *
   * @param context the context snapshot (may be null)
   *
   * @return the time limit in the user context (may be null).
   */
  public static IQueriesTimeLimit getFromContext(final IContextSnapshot context) {
    return context != null ? context.get(IQueriesTimeLimit.class) : null;
  }

  /**
   * Sets a queries limit to a user context.
   *
   * @see IQueriesTimeLimit for details about limits
   *
   * @param context the context to set
   * @param limit the {@link IQueriesTimeLimit}
   */
  public static void setInContext(final IContext context, final IQueriesTimeLimit limit) {
    // The context must not be null here, because set is called on it directly.
    context.set(IQueriesTimeLimit.class, limit);
  }

}
