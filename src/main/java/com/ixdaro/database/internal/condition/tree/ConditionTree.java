package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.internal.tree.IUndirectedTree;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import lombok.Generated;
import lombok.Getter;

/**
 * The tree structure of {@link ICondition}.
 *
 * <p>Each condition, or sub-condition, is represented by a {@link ConditionNode}. A condition
 * containing sub-conditions is represented by a {@link LogicalNode} having the type of condition
 * (AND / OR / NOT) and its respective sub conditions as children.
 *
 */
public class ConditionTree implements IUndirectedTree<ConditionNode> {

  @Getter private ConditionNode root;

  /**
   * Replace the old node by a new node, either as the root or as a child of its parent.
   *
   * <p>Note that a replaced logical node is killed: from then on it returns the children of the new
   * node as its own children.
   *
   * @param oldNode old node to replace
   * @param newNode new node replacing the old one
   */
  @Override
  public void replaceNode(ConditionNode oldNode, ConditionNode newNode) {
    assert oldNode.getParent() == newNode.getParent();
    if (null == oldNode.getParent()) {
      assert root == oldNode;
      root = newNode;
    } else {
      oldNode.getParent().replaceChild(oldNode, newNode);
    }
    if (oldNode instanceof LogicalNode oldLogicalNode) {
      // Kill the replaced logical node with the replacement's children as substitute nodes
      oldLogicalNode.kill(newNode.getChildren());
    }
  }

  @Override
  public String toString() {
    return UndirectedTreeUtils.getStringRepresentation(this);
  }

  @Generated
  public ConditionTree(ConditionNode root) {
    this.root = root;
  }
}
