package com.ixdaro.database.internal.condition.tree;

/**
 * Leaf node representing the "{@code FALSE}" condition.
 *
 */
public class FalseLeafNode extends ALeafNode {

  /**
   * Create a {@link FalseLeafNode}.
   *
   * @param parent the parent node
   */
  public FalseLeafNode(LogicalNode parent) {
    super(parent, LeafOperation.FALSE, FalseNodeKey.FALSE_NODE_KEY);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return LeafOperation.FALSE.name();
  }

  /** {@inheritDoc} */
  @Override
  public ConditionNode spawnCopy(LogicalNode newParent) {
    return new FalseLeafNode(newParent);
  }

  /**
   * Specific node key to identify {@link FalseLeafNode}.
   *
   * <p>All instances of {@link FalseLeafNode} are equivalents.
   */
  private static final class FalseNodeKey extends LeafNodeKey {
    /**
     * One shared key for every FALSE leaf lets isFalseNode test by reference.
     */
    private static final FalseNodeKey FALSE_NODE_KEY = new FalseNodeKey();

    private FalseNodeKey() {
      super(LeafOperation.FALSE);
    }
  }

  /**
   * Checks if the node is a "FALSE" condition.
   *
   * @param node the node to check
   * @return whether the node represents a {@code FALSE} condition or not
   */
  public static boolean isFalseNode(ConditionNode node) {
    // Identity comparison works because every FalseLeafNode is built with this single key
    // instance.
    return node.getNodeKey() == FalseNodeKey.FALSE_NODE_KEY;
  }
}
