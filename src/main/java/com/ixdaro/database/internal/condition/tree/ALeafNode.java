package com.ixdaro.database.internal.condition.tree;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Leaf of a {@link ConditionTree}: a condition without sub-condition, with its
 * {@link LeafOperation operator}.
 */
public abstract class ALeafNode extends ConditionNode {

  /** Operator of the leaf. */
  @Getter private final LeafOperation operator;

  /**
   * Create a leaf node.
   *
   * @param parent the parent node
   * @param operator the operator of the leaf
   * @param nodeKey the key identifying the leaf
   */
  ALeafNode(LogicalNode parent, LeafOperation operator, LeafNodeKey nodeKey) {
    super(parent, nodeKey);
    this.operator = operator;
  }

  /**
   * Get the list of children nodes.
   *
   * @return an empty list as this node is a leaf node
   */
  @Override
  public List<ConditionNode> getChildren() {
    // The shared empty list is immutable, so no child can be added to a leaf through it.
    return Collections.emptyList();
  }
}
