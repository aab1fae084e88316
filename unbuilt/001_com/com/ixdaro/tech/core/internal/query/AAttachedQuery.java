package com.ixdaro.tech.core.internal.query;

import lombok.Getter;

/**
 * Abstract base implementation for {@link IAttachedQuery}.
 *
 */
public abstract class AAttachedQuery<ResultT, SessionT, QueryT extends IInternalQuery<ResultT>>
    implements
    IAttachedQuery<ResultT> {

  /** The originating query. */
  protected final QueryT originatingQuery;

  /** The session. */
  @Getter
  protected final SessionT session;

  /**
   * Constructor.
   *
   * @param originatingQuery
   *          originating query
   * @param session
   *          session
   */
  protected AAttachedQuery(final QueryT originatingQuery, final SessionT session) {
    this.originatingQuery = originatingQuery;
    this.session = session;
  }

  /**
   * Returns the concrete QueryT, narrowing the IInternalQuery type declared by the interface.
   */
  @Override
  public QueryT getOriginatingQuery() {
    return this.originatingQuery;
  }

}
