package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** Tree of the explicit access rules defined on the members of a single hierarchy. */
@EqualsAndHashCode
final class NoAccessHierarchyFilter implements Cloneable {

  /**
   * The root has a null discriminator and no explicit access, so an empty path never matches a
   * rule directly.
   */
  private Node root = Node.createRoot();

  private final boolean defaultAccess;

  /**
   * Constructor.
   *
   * @param membersToInclude Drillable member paths. Can be null
   * @param membersToExclude Not drillable member paths. Can be null
   */
  NoAccessHierarchyFilter(
      List<List<Object>> membersToInclude, List<List<Object>> membersToExclude) {
    // We do not allow creation if we have no member and we need to infer the default access
    // since there is no way to know if we should allow or deny it.
    boolean noMemberIncluded = addMembers(membersToInclude, true);
    // Both lists are always processed, even when the first is empty, so that both flags are known
    // before the check.
    boolean noMemberExcluded = addMembers(membersToExclude, false);
    if (noMemberIncluded && noMemberExcluded) {
      throw new IllegalStateException(
          "Cannot create a No Access Filter with no inclusions and no exclusions: filter behavior not defined");
    }
    // The default access is computed only after every member has been inserted, because it depends
    // on the whole tree.
    this.defaultAccess = computeNodeImplicitlyVisibility(root);
  }

  /**
   * Add members to the internal tree
   *
   * @param membersToAdd the member that must be added.
   * @param toBeIncluded {@code true} if the member is to be added as included, otherwise, it is
   *     added as excluded.
   * @return {@code true} if no member has been added to the tree, {@code false} if at least one
   *     member is added.
   */
  private boolean addMembers(List<List<Object>> membersToAdd, boolean toBeIncluded) {
    if (membersToAdd == null) {
      return true;
    }
    boolean noMemberAdded = true;
    for (List<Object> member : membersToAdd) {
      // An empty path corresponds to the "All Member". It is always included in the hierarchy
      if (member.isEmpty()) {
        // Empty paths are skipped and do not count as added, so a list holding only empty paths
        // still counts as empty.
        continue;
      }
      addMember(member, toBeIncluded);
      noMemberAdded = false;
    }
    return noMemberAdded;
  }

  private static boolean computeNodeImplicitlyVisibility(Node parentNode) {
    // A node with no rule takes its children's answer; every descendant branch must resolve to
    // visible. A leaf with no rule counts as visible, since allMatch on an empty stream is true.
    // So an explicit include anywhere in a branch makes the default deny, and a tree with only
    // excludes defaults to grant.
    if (parentNode.explicitAccess == null) {
      final Collection<Node> childNodes = parentNode.getChildren().values();
      return childNodes.stream().allMatch(NoAccessHierarchyFilter::computeNodeImplicitlyVisibility);
    } else {
      return !parentNode.explicitAccess;
    }
  }

  @Override
  public Object clone() {
    try {
      final NoAccessHierarchyFilter clone = (NoAccessHierarchyFilter) super.clone();
      clone.root = (Node) root.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      // Cannot happen: this class implements Cloneable
      throw new IllegalStateException(e);
    }
  }

  /**
   * Resolves whether the access is granted for the given member path of this hierarchy.
   *
   * @param path The absolute path of members (discriminators) that defines the tuple's coordinates
   * @return True if access is granted on the target. False otherwise.
   */
  public boolean isGranted(List<?> path) {
    // A path that is empty, or that diverges from the tree at its first member, gets the default
    // access.
    boolean result = this.defaultAccess;
    if (path.isEmpty()) {
      return result;
    }

    final Iterator<?> pathIterator = path.iterator();
    Node current = root;
    Node memberNode;
    Object member;
    while (pathIterator.hasNext()) {
      member = pathIterator.next();
      // The path might be unknown, in which case the access found so far applies.
      memberNode = current.getChild(member);
      if (memberNode != null) {
        if (memberNode.explicitAccess != null) {
          // Intermediary nodes may have no access defined.
          // We don't want to override the result by a null value, only set a not null value (meaning
          // that it has been explicitly set)
          result = memberNode.explicitAccess;
        }
      } else {
        // An unknown member keeps the deepest explicit access found on its ancestors. For example,
        // with [a] excluded, the path [a, x] is denied even though x has no rule of its own.
        return result;
      }
      current = memberNode;
    }

    return result;
  }

  private void addMember(List<Object> absolutePath, boolean toBeIncluded) {
    Node current = root;
    for (Object member : absolutePath) {
      final Node child = current.getChild(member);
      if (child == null) {
        current = current.insertNewLeafChild(member);
      } else {
        current = child;
      }
    }
    // Adding the same path twice with the same flag is allowed, but conflicting flags throw.
    current.setExplicitAccess(toBeIncluded);
  }

  @RequiredArgsConstructor
  @EqualsAndHashCode
  @ToString(of = "discriminator")
  @Getter
  private static final class Node implements Cloneable {
    private final Object discriminator;
    @Nullable private Boolean explicitAccess;

    public static Node createRoot() {
      return new Node(null);
    }

    void setExplicitAccess(boolean access) {
      if (this.explicitAccess == null) {
        this.explicitAccess = access;
      } else if (this.explicitAccess != access) {
        // Only a conflicting rule throws; re-setting the same value is a no-op.
        throw new IllegalStateException("Access for %s has already been configured".formatted(this));
      }
    }

    Node getChild(Object disc) {
      return this.children.get(disc);
    }

    Node insertNewLeafChild(Object path) {
      if (path == null) {
        // Null members cannot be stored, since the root is the only node whose discriminator is
        // null.
        throw new IllegalStateException("Inserting a node with an empty path is not allowed");
      }

      final Node newChild = new Node(path);
      this.children.put(path, newChild);
      return newChild;
    }

    public String toTreeString() {
      final var builder = new StringBuilder();
      this.toTreeString(0, builder);
      return builder.toString();
    }

    private void toTreeString(int depth, StringBuilder builder) {
      final String indent = "  ".repeat(depth);
      builder
          .append(indent)
          .append("Node(path=")
          .append(discriminator)
          .append(", explicitAccess=")
          .append(explicitAccess)
          .append("\n");
      for (Node child : children.values()) {
        child.toTreeString(depth + 1, builder);
      }
      builder.append(indent).append(")\n");
    }

    @SuppressWarnings("exports")
    private Map<Object, Node> children = new HashMap<>();

    @Override
    public Object clone() {
      try {
        // super.clone copies the discriminator and explicitAccess by reference, then the children
        // are deep-copied so the cloned tree shares no nodes with the original.
        final Node clone = (Node) super.clone();

        final var clonedChildren = new HashMap<Object, Node>();
        for (var entry : this.children.entrySet()) {
          clonedChildren.put(entry.getKey(), (Node) entry.getValue().clone());
        }
        clone.children = clonedChildren;
        return clone;
      } catch (CloneNotSupportedException e) {
        // Cannot happen: this class implements Cloneable
        throw new IllegalStateException(e);
      }
    }
  }
}
