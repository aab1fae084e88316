package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

/**
 * {@link IGraphVisitor} of a retrieval graph.
 *
 * @param <C> the type of the visitor context.
 */
public interface IRetrievalGraphVisitor<C extends IGraphVisitor.IVisitorContext<IRetrieval>>
    extends IGraphVisitor<IRetrieval, C, IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>> {
  /**
   * Proxy method for a {@link IPrimitiveRetrieval}.
   *
   * @param retrieval The retrieval to visit.
   * @param context The context of the visit.
   */
  void visitPrimitiveRetrieval(final IPrimitiveRetrieval retrieval, final C context);

  /**
   * Proxy method for an {@link IPostProcessedRetrieval}.
   *
   * @param retrieval The retrieval to visit.
   * @param context The context of the visit.
   */
  void visitPostProcessedRetrieval(final IPostProcessedRetrieval retrieval, final C context);

  /**
   * Proxy method for an {@link IDatabaseRetrieval}.
   *
   * @param retrieval The retrieval to visit.
   * @param context The context of the visit.
   */
  void visitDatabaseRetrieval(final IDatabaseRetrieval retrieval, final C context);
}
