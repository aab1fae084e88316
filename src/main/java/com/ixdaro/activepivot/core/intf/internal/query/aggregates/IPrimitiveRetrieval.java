package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;

import java.util.Collection;

/**
 * Basic aggregates retrieval.
 */
public interface IPrimitiveRetrieval extends IAggregatesRetrieval {

  /** @return {@code true} */
  @Override
  public default boolean isPrimitiveRetrieval() {
    return true;
  }

  /**
   * Adds the given list of measures to the existing one.
   *
   * @param measures the list of measures to add.
   * @return {@code true} if at least one measure was added as a result of the call.
   */
  public boolean addMeasures(final Collection<? extends IMeasureMember> measures);

  /** Removes the existing measures. */
  public void clearMeasures();

  /**
   * Get the full current result of the retrieval.
   *
   * @return the full current result.
   */
  IInternalAggregatesRetrievalResult getFullResult();

  /** @return the hierarchical mapping of this retrieval. */
  public IHierarchicalMapping getHierarchicalMapping();

  /**
   * Always calls {@link IRetrievalGraphVisitor#visitPrimitiveRetrieval(IPrimitiveRetrieval,
   * IGraphVisitor.IVisitorContext)}.
   */
  @Override
  public default void acceptVisitor(
      final IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>> visitor,
      final IGraphVisitor.IVisitorContext<IRetrieval> context) {
    // Double dispatch: the call goes to the visit method matching this retrieval's own interface
    // type.
    visitor.visitPrimitiveRetrieval(this, context);
  }
}
