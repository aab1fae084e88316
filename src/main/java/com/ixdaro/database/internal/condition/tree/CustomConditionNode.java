package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.ICondition;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Leaf node representing a {@link ICondition} that is not a {@link IBaseCondition}.
 *
 */
public class CustomConditionNode extends ConditionNode {

  @Getter private final ICondition customCondition;

  /**
   * The key wraps the condition itself, so two custom nodes are equivalent exactly when their
   * conditions are equal.
   */
  CustomConditionNode(LogicalNode parent, ICondition customCondition) {
    super(parent, new CustomConditionNodeKey(customCondition));
    this.customCondition = customCondition;
  }

  /**
   * Get the list of children nodes.
   *
   * @return an empty list as this node is a leaf node
   */
  @Override
  public List<ConditionNode> getChildren() {
    // Custom conditions are never split into sub-nodes, even if they contain sub-conditions.
    return Collections.emptyList();
  }

  /** {@inheritDoc} */
  @Override
  public CustomConditionNode spawnCopy(LogicalNode newParent) {
    return new CustomConditionNode(newParent, customCondition);
  }

  /** Specific node key to identify {@link CustomConditionNode}. */
  @EqualsAndHashCode
  private static final class CustomConditionNodeKey implements IConditionNodeKey {
    private final ICondition customCondition;

    private CustomConditionNodeKey(final ICondition customCondition) {
      this.customCondition = customCondition;
    }
  }
}
