package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.internal.tree.IUndirectedTree;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Abstract parent class of each node representing a {@link ICondition} in a {@link ConditionTree}.
 *
 */
public abstract class ConditionNode implements IUndirectedTree.INode<ConditionNode> {

  /**
   * Parent node of this node, or {@code null} if this node is the root.
   */
  @Getter
  @Nullable
  @Setter(AccessLevel.PROTECTED)
  private LogicalNode parent;

  /**
   * Key uniquely representing the node characteristics. Can be used to compare two conditions and
   * figure out if they are equivalent.
   */
  @Getter private final IConditionNodeKey nodeKey;

  /**
   * Create a node.
   *
   * @param parent the parent node
   * @param nodeKey the node key
   */
  ConditionNode(@Nullable LogicalNode parent, IConditionNodeKey nodeKey) {
    // The parent is not checked against the children list here; LogicalNode sets it again on each
    // child it adopts, so a node moved under a new logical node ends up pointing at that node.
    this.parent = parent;
    // The key is fixed at construction, so node equivalence never changes even when children are
    // later replaced.
    this.nodeKey = nodeKey;
  }

  /**
   * Create a copy of this node attached to a new parent.
   *
   * @param newParent the parent of the copy
   * @return the copy
   */
  public abstract ConditionNode spawnCopy(LogicalNode newParent);
}
