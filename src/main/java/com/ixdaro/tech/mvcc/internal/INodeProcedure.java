package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/** Interface used to apply a procedure to all {@link IVersionNode}. */
@FunctionalInterface
public interface INodeProcedure<N extends IVersionNode<? extends IVersion, N>> {

  /**
   * Execute the [potentially] stateful procedure.
   *
   * @param node node to consider
   * @return {@code true} to continue processing, {@code false} to escape iteration
   */
  boolean execute(N node);
}
