package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;

import java.util.Collection;
import java.util.Collections;

/** Retrieval of raw tuples from the database. */
public interface IDatabaseRetrieval extends IRetrieval, ISubTask<IDatabaseRetrievalResult> {

  /**
   * Returns the request sent to IxdaRo database.
   *
   * @return the request to send to IxdaRo database.
   */
  DatabasePrefetchRequest getRequest();

  /**
   * Narrows the raw result type to a database retrieval result.
   */
  @Override
  IDatabaseRetrievalResult getRawResult();

  @Override
  IDatabaseRetrievalInfo buildRetrieval(int rowIndex, int columnIndex, long stamp);

  /**
   * Default implementation to return the current instance.
   * As it is not supposed to increment the hit count of the Aggregate Cache, it shouldn't be
   * considered in {@link #getRetrievalToPrint()} implementation in {@link IPrimitiveRetrieval}.
   *
   * @return this.
   */
  @Override
  default IDatabaseRetrieval getRetrievalToPrint() {
    // Database retrievals are printed as themselves and are never replaced by a cached equivalent.
    return this;
  }

  /**
   * No actual children, only a single database retrieval. Therefore, we return an empty collection.
   */
  @Override
  default Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
    return Collections.emptyList();
  }

  @Override
  default void acceptVisitor(
      IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>> visitor,
      IGraphVisitor.IVisitorContext<IRetrieval> ctx) {
    // Double dispatch, so that visitors handle database retrievals separately from aggregates
    // retrievals.
    visitor.visitDatabaseRetrieval(this, ctx);
  }
}
