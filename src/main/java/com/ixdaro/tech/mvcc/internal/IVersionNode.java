package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;

/** A node containing a version and its history node. */
public sealed interface IVersionNode<V extends IVersion, P extends IVersionNode<V, P>>
    permits VersionNode {

  /**
   * @return the version related to this node, or {@code null} if it was released.
   */
  V getVersion();

  /**
   * @return the previous node of the list.
   */
  P getPrevious();

  /**
   * @return the history node associated to this version.
   */
  IHistoryNode getHistoryNode();
}
