package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.internal.util.LazyObject;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Logical node representing an <em>AND</em>, <em>OR</em> or <em>NOT</em> condition with several
 * sub-condition represented by children (the negation operator being applied on one single child
 * node).
 *
 */
public class LogicalNode extends ConditionNode {
  /** Children nodes. */
  private final List<ConditionNode> children = new ArrayList<>();

  /** Children replacing this node in the tree. */
  private final List<ConditionNode> substituteChildren = new ArrayList<>();

  /** Boolean flag indicating the state of the node. */
  private boolean alive = true;

  /** Operator of the node. */
  @Getter private final BooleanOperator operator;

  /**
   * Create a logical node.
   *
   * @param parent parent node
   * @param operator operator of the node
   */
  public LogicalNode(
      @Nullable LogicalNode parent, BooleanOperator operator, List<ConditionNode> children) {
    // The key captures the given children list lazily; its child key set is computed on first use,
    // not now.
    this(parent, new LogicalNodeKey(operator, children), operator, children);
  }

  /**
   * Create a copy of an existing logical node.
   *
   * @param newParent parent of the new node
   * @param node the template node to use for this copy
   */
  private LogicalNode(LogicalNode newParent, LogicalNode node) {
    // The copy reuses the template's key and adopts the template's current children, reparenting
    // them to the copy instead of duplicating them.
    this(newParent, node.getNodeKey(), node.operator, node.children);
  }

  /**
   * Create a logical node.
   *
   * @param parent parent node
   * @param nodeKey key uniquely identifying the node
   * @param operator operator of the node
   */
  private LogicalNode(
      @Nullable LogicalNode parent,
      IConditionNodeKey nodeKey,
      BooleanOperator operator,
      List<ConditionNode> children) {
    super(parent, nodeKey);
    this.operator = operator;
    this.children.addAll(children);
    // Adopting a child overwrites its parent, so a child can belong to only one live parent at a
    // time.
    this.children.forEach(child -> child.setParent(this));
  }

  /**
   * Replace a node's child.
   *
   * @param oldNode old node to replace
   * @param newNode new node replacing the old one
   */
  @SuppressWarnings("SuspiciousMethodCalls")
  public void replaceChild(ConditionNode oldNode, ConditionNode newNode) {
    // Only the first matching occurrence is replaced. The new node's parent is not updated here;
    // ConditionTree.replaceNode expects it to already match.
    assert children.contains(oldNode) : "Unknown child";
    children.set(children.indexOf(oldNode), newNode);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return operator.name();
  }

  /** {@inheritDoc} */
  @Override
  public LogicalNode spawnCopy(LogicalNode newParent) {
    // A dead node only forwards to substitute children, so copying it would not reproduce its own
    // subtree.
    assert alive : "Cannot copy a dead node";
    return new LogicalNode(newParent, this);
  }

  /**
   * Kill the node and let it be replaced by a list of nodes. These nodes are still referenced as
   * child of the previous nodes that are in the tree. However, when the {@link #getChildren()}
   * method is called, the substitute children are returned.
   *
   * @param substituteChildren children replacing this node in the tree
   */
  public void kill(List<ConditionNode> substituteChildren) {
    // Killing is one-way; there is no way to revive a node, and a second kill trips the assertion.
    assert alive : "This node has already been killed";
    this.alive = false;
    this.substituteChildren.addAll(substituteChildren);
  }

  /**
   * Get the children of the node if it is alive, or the substitute children if dead.
   *
   * @return the children as list
   */
  @Override
  public List<ConditionNode> getChildren() {
    // Once dead, this node's own children list is left untouched but hidden, so traversals see
    // only the substitutes.
    if (alive) {
      return this.children;
    }
    return this.substituteChildren;
  }

  /**
   * Specific node key to identify {@link LogicalNode}.
   *
   * <p>{@link LogicalNode}s are equivalent if they are equivalent in their own definition, and if
   * they have the same operator and children on which the operator applies.
   */
  @EqualsAndHashCode
  private static final class LogicalNodeKey implements IConditionNodeKey {
    /** Boolean operator applied on the children. */
    private final BooleanOperator operator;

    /** Keys of all children nodes on which the logical operator applies. */
    @EqualsAndHashCode.Include
    private final LazyObject<Set<IConditionNodeKey>> childKeysSet;

    private LogicalNodeKey(BooleanOperator operator, List<ConditionNode> nodeChildren) {
      this.operator = operator;
      // The set is built lazily from the list passed in at construction, so later child
      // replacements made before the first access show up in equality. Child order and duplicates
      // are ignored.
      this.childKeysSet =
          new LazyObject<>(
              () ->
                  nodeChildren.stream()
                      .map(ConditionNode::getNodeKey)
                      .collect(Collectors.toSet()),
              null);
    }

    /**
     * Forces computation of the lazy child key set on first call.
     */
    private Set<IConditionNodeKey> getChildKeysSet() {
      return this.childKeysSet.get();
    }
  }
}
