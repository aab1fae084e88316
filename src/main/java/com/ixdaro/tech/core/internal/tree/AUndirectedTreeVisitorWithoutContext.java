package com.ixdaro.tech.core.internal.tree;

import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;

/**
 * Visitor of the nodes of a {@link IUndirectedTree} that needs no context.
 *
 * @param <N> the type of the nodes
 */
public abstract class AUndirectedTreeVisitorWithoutContext<N extends IUndirectedTree.INode<N>>
    implements ITreeVisitor<N, Void> {

  /**
   * Visits a node.
   *
   * @param node the visited node
   * @return {@code false} to stop the walk
   */
  protected abstract boolean visit(N node);

  @Override
  public boolean visit(final N node, final Void context) {
    // The context is always null here, so only the node is passed on.
    return visit(node);
  }

  @Override
  public Void createContext(final Object... args) {
    // No context is needed, so the arguments of the walk are ignored.
    return null;
  }
}
