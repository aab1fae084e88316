package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Limit on the number of cells fetched when evaluating MDX queries
 *
 */
public interface IQueriesResultLimit extends IContextValue {

  /* Default values */
  public static final int DEFAULT_INTERMEDIATE_LIMIT = 100000;
  /**
   * The transient limit is a long while the intermediate limit is an int; the two defaults are
   * 1,000,000 and 100,000 cells.
   */
  public static final long DEFAULT_TRANSIENT_LIMIT = 1000000;

  /**
   * The limit at which MDX queries stop returning (throw an MDXQueryTooLargeException) more than a
   * certain number of cells. This allow to avoid obvious user mistakes, like fetching all leaves in
   * a dataset with 10^9 leaves.
   *
   * @return a intermediate result size limit (may be null).
   */
  public Integer getIntermediateLimit();

  /**
   * The limit at which MDX queries set results stop returning (throw an ActivePivotERRException)
   * more than a certain number of cells. This allow to avoid crashing applications when a too big
   * query is executed (for instance a crossjoin without all the axes provided).
   *
   * @return a transient result size limit (may be null).
   */
  public Long getTransientLimit();

  /**
   * Fetches the queries limit in a user context.
   *
   * @param context the user context (may be null)
   *
   * @return the queries limit of user context (may be null).
   */
  public static IQueriesResultLimit getFromContext(final IContext context) {
    // A null context yields null instead of throwing; the snapshot overload below does the same.
    return context != null ? context.get(IQueriesResultLimit.class) : null;
  }

  /**
   * Fetches the queries limit in a context snapshot.
   *
   * @param context the context snapshot (may be null)
   *
   * @return the queries limit of user context (may be null).
   */
  public static IQueriesResultLimit getFromContext(final IContextSnapshot context) {
    return context != null ? context.get(IQueriesResultLimit.class) : null;
  }

  /**
   * Sets a queries limit to a user context.
   *
   * @see IQueriesResultLimit for details about limits
   *
   * @param context the context to set
   * @param limit the {@link IQueriesResultLimit}
   */
  public static void setInContext(final IContext context, final IQueriesResultLimit limit) {
    // Unlike the getters, this method has no null check on the context.
    context.set(IQueriesResultLimit.class, limit);
  }

}
