package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;

import java.util.Collection;
import java.util.Map;

/**
 * Aggregates retrieval using a post processor.
 */
public interface IPostProcessedRetrieval extends IAggregatesRetrieval {

  /** @return {@code false} */
  @Override
  public default boolean isPrimitiveRetrieval() {
    return false;
  }

  @Override
  public Collection<? extends IPostProcessedMeasure> getMeasures();

  /** @return the existing and only measure. */
  public IPostProcessedMeasure getMeasure();

  /**
   * @return {@link IPostProcessor} of the underlying {@link IPostProcessedMeasure}.
   * @see #getMeasure()
   */
  public IPostProcessor getPostProcessor();

  /** Adds the prefetch requests of this retrieval to the given map; does nothing by default. */
  public default void addPrefetchRequests(
      final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequests) {
    // Do nothing.
  }

  /**
   * Always calls {@link IRetrievalGraphVisitor#visitPostProcessedRetrieval(IPostProcessedRetrieval,
   * IGraphVisitor.IVisitorContext)}.
   */
  @Override
  public default void acceptVisitor(
      final IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>> visitor,
      final IGraphVisitor.IVisitorContext<IRetrieval> context) {
    // Double dispatch: the call goes to the visit method matching this retrieval's own interface
    // type.
    visitor.visitPostProcessedRetrieval(this, context);
  }

}
