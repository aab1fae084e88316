package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;

/**
 * Simple implementation of {@link IGraphVisitor.NoArgsVisitorContext} considering a {@link ADependencyNode}
 * as handled object of the visitor.
 *
 * @see IGraphVisitor.NoArgsVisitorContext
 */
public class SimpleNoArgsVisitorContext extends IGraphVisitor.NoArgsVisitorContext<ADependencyNode> {
  /**
   * The context is bound to the visitor passed in.
   */
  public SimpleNoArgsVisitorContext(IPlanningGraphVisitor<SimpleNoArgsVisitorContext> visitor) {
    super(visitor);
  }
}
