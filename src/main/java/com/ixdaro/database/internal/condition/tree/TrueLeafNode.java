package com.ixdaro.database.internal.condition.tree;

/**
 * Leaf node representing the "{@code TRUE}" condition.
 *
 */
public class TrueLeafNode extends ALeafNode {
  /**
   * Create a {@link TrueLeafNode}.
   *
   * @param parent the parent node
   */
  public TrueLeafNode(LogicalNode parent) {
    // All TRUE leaves share one key, so they are all equivalent regardless of their parent.
    super(parent, LeafOperation.TRUE, TrueNodeKey.TRUE_NODE_KEY);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return LeafOperation.TRUE.name();
  }

  /** {@inheritDoc} */
  @Override
  public ConditionNode spawnCopy(LogicalNode newParent) {
    return new TrueLeafNode(newParent);
  }

  /**
   * Specific node key to identify {@link TrueLeafNode}.
   *
   * <p>All instances of {@link TrueLeafNode} are equivalents.
   */
  private static final class TrueNodeKey extends LeafNodeKey {
    /**
     * Thread-safe single instance representing a {@link TrueLeafNode}.
     */
    private static final TrueNodeKey TRUE_NODE_KEY = new TrueNodeKey();

    private TrueNodeKey() {
      super(LeafOperation.TRUE);
    }
  }

  /**
   * Checks if the node is a "TRUE" condition.
   *
   * @param node the node to check
   * @return whether the node represents a {@code TRUE} condition or not
   */
  public static boolean isTrueNode(ConditionNode node) {
    // Identity comparison works because every TrueLeafNode is built with this single key instance.
    return node.getNodeKey() == TrueNodeKey.TRUE_NODE_KEY;
  }
}
