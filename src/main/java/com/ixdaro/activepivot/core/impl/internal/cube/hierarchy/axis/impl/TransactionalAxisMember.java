package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.OlapElement;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.MergeUtils;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;

import java.io.Serial;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Transactional version of an {@link IParentAxisMember}.
 *
 */
public class TransactionalAxisMember extends OlapElement
    implements ITransactionalAxisMember {

  /** Serial version UID. */
  @Serial protected static final long serialVersionUID = -2711563932365401108L;

  /**
   * Identifies this member among its siblings and is the key in the parent's children map.
   */
  protected final Object discriminator;

  /**
   * Cached hash code, fixed at construction.
   */
  protected final int hashcode;

  /** Parent of this member or <code>null</code> if the member is at the level 0. */
  protected final ITransactionalAxisMember parent;

  /** Children of this {@link TransactionalAxisMember} indexed by their discriminator. */
  protected Map<Object, ITransactionalAxisMember> childMembers;
  /** Depth of this member (0 for the first level). */
  protected final int depth;

  /** The total number of dataStore rows in which each member is present. */
  protected long contributorCount = 0L;

  /**
   * Level of this member. Its ordinal is compared with deepestLvl to decide whether children are
   * stored.
   */
  protected final ILevelInfo levelInfo;

  /** Indicates the deepest level for which members are stored in this tree. */
  protected final int deepestLvl;

  /**
   * Cached immutable view, created on first request by toImmutableMember().
   */
  private transient IAxisMember axisMember;

  /**
   * Constructor.
   *
   * @param discriminator Member discriminator. Cannot be modified later.
   * @param name Custom caption. Cannot be modified later.
   * @param levelInfo Level containing this member. Cannot be modified later.
   * @param parent Parent member. Cannot be modified later.
   * @param deepestLvl Deepest level to be stored in this tree.
   */
  public TransactionalAxisMember(
      final Object discriminator,
      String name,
      final ILevelInfo levelInfo,
      final ITransactionalAxisMember parent,
      final int deepestLvl) {
    super(name);
    // The root has depth 0, and each child is one deeper than its parent.
    this.depth = parent == null ? 0 : parent.getDepth() + 1;
    this.discriminator = discriminator;
    this.parent = parent;
    this.levelInfo = levelInfo;
    this.deepestLvl = deepestLvl;

    // name check
    if (null == name) {
      // Names are checked after the fields are assigned. Building the message needs levelInfo to
      // be non-null.
      throw new IllegalArgumentException(
          "The name of a member cannot be null"
              + "(level "
              + levelInfo.getName()
              + ", hierarchy "
              + levelInfo.getHierarchyInfo().getName()
              + ", dimension "
              + levelInfo.getHierarchyInfo().getDimensionInfo().getName()
              + ")");
    }
    if (name.isEmpty()) {
      throw new IllegalArgumentException(
          "The name of a member cannot be empty"
              + "(level "
              + levelInfo.getName()
              + ", hierarchy "
              + levelInfo.getHierarchyInfo().getName()
              + ", dimension "
              + levelInfo.getHierarchyInfo().getDimensionInfo().getName()
              + ")");
    }

    // Children are only kept above the deepest stored level. At or below it, the map is the shared
    // immutable empty map, so isLeaf() is always true there and nothing may be put into it.
    if (levelInfo.getOrdinal() < deepestLvl) {
      // the children level may be stored
      this.childMembers = createChildrenMap();
    } else { // deepestLvl reached
      // the children of this member will never be stored in this tree
      this.childMembers = Collections.emptyMap();
    }
    // Computed once because all the fields it reads are final. It calls parent.hashCode(), so each
    // parent's cached value feeds into its children's hash codes.
    this.hashcode = computeHashCode();
  }

  /**
   * Creates a new HashMap.
   *
   * @return A new HashMap.
   */
  protected Map<Object, ITransactionalAxisMember> createChildrenMap() {
    return new HashMap<>();
  }

  @Override
  public Map<Object, ITransactionalAxisMember> getChildren() {
    return this.childMembers;
  }

  @Override
  public long getContributorsCount() {
    return this.contributorCount;
  }

  @Override
  public int getDepth() {
    return this.depth;
  }

  @Override
  public int getDeepestLevel() {
    return this.deepestLvl;
  }

  @Override
  public IAxisMember toImmutableMember() {
    // This is built lazily and cached. The field is transient, so after deserialization it is
    // rebuilt on the next call. The parent chain is converted recursively first, so the immutable
    // ancestors are cached as well.
    if (this.axisMember == null) {
      final IAxisMember axisParent = this.parent == null ? null : this.parent.toImmutableMember();
      this.axisMember =
          new AxisMember(this.discriminator, this.name, this.levelInfo, axisParent);
    }
    return this.axisMember;
  }

  @Override
  public Object getDiscriminator() {
    return this.discriminator;
  }

  @Override
  public ITransactionalAxisMember getParent() {
    return this.parent;
  }

  @Override
  public Object[] getObjectPath() {
    // The path is filled from the deepest entry upward, so the root discriminator lands at index
    // 0. For example, a member at depth 2 gives an array of length 3: [root, parent, this].
    int currentDepth = getDepth();
    IParentAxisMember currentMember = this;
    final Object[] path = new Object[currentDepth + 1];
    while (null != currentMember) {
      path[currentDepth] = currentMember.getDiscriminator();
      currentMember = currentMember.getParent();
      currentDepth--;
    }
    return path;
  }

  @Override
  public void clear() {
    // Children are cleared recursively before this map is emptied, so the whole subtree is
    // released. The contributor count is left unchanged.
    for (final IParentAxisMember child : this.childMembers.values()) {
      child.clear();
    }
    this.childMembers.clear();
  }

  @Override
  public boolean isEmpty() {
    // A negative count means the counting rules were broken, so it fails here rather than
    // reporting the member as non-empty.
    if (this.contributorCount < 0L) {
      throw new IllegalStateException("contributors Count cannot be negative ");
    }
    return this.contributorCount == 0L;
  }

  @Override
  public boolean isLeaf() {
    return this.childMembers.isEmpty();
  }

  @Override
  public ITransactionalAxisMember retrieveChild(final String name) {
    for (final IParentAxisMember member : this.childMembers.values()) {
      if (member.getName().equals(name)) {
        return (ITransactionalAxisMember) member;
      }
    }
    return null;
  }

  @Override
  public void contributeMember(
      IHierarchy hierarchy, final Object[] memberPath, final long contributionCount)
      throws ContributionException {

    // The count is added at every level on the way down. Contributing 3 under path [A, B] adds 3
    // to this member, to A and to B.
    this.contributorCount += contributionCount;

    final List<ILevelInfo> levels = hierarchy.getLevels();
    final int levelCount = levels.size();
    if (this.depth == levelCount - 1) { // no reason to go deeper
      return;
    }

    // go deeper and create members when needed
    final int childDepth = this.depth + 1;
    final ILevelInfo childLevel = levels.get(childDepth);
    final Object childDiscriminator = memberPath[childDepth];
    // A null entry in the path is tolerated only for levels whose classification is not
    // contributed to. Descent stops there, and ancestors keep the count already added.
    if (childDiscriminator == null) {
      if (!childLevel.getClassificationType().shouldBeContributedTo()) {
        return;
      }
      throw new ContributionException("Cannot have a null contribution for level " + childLevel);
    }
    IParentAxisMember selectedChild = contribute(hierarchy, childDiscriminator);
    selectedChild.contributeMember(hierarchy, memberPath, contributionCount);
  }

  @Override
  public void contribute(
      final IHierarchy hierarchy,
      final IParentAxisMember member,
      final Object[] path,
      final boolean contributeCount) {
    // When contributeCount is false, each call counts as a single contribution, whatever the
    // source member holds.
    this.contributorCount +=
        contributeCount ? ((ITransactionalAxisMember) member).getContributorsCount() : 1L;

    final List<ILevelInfo> levels = hierarchy.getLevels();
    final int levelCount = levels.size();
    if (this.depth == levelCount - 1) { // no reason to go deeper
      return;
    }

    // go deeper and create members when needed
    final int childDepth = this.depth + 1;
    final Object childDiscriminator = path[childDepth];
    // A null path entry acts as a wildcard: every child of the source member is replicated under
    // this member, keeping its discriminator.
    if (childDiscriminator == null) {
      for (final Entry<Object, ? extends IParentAxisMember> childEntry :
          member.getChildren().entrySet()) {
        IParentAxisMember childMember = childEntry.getValue();
        IParentAxisMember selectedChild = contribute(hierarchy, childEntry.getKey());
        selectedChild.contribute(hierarchy, childMember, path, contributeCount);
      }
    } else {
      IParentAxisMember selectedChild = contribute(hierarchy, childDiscriminator);
      selectedChild.contribute(hierarchy, member, path, contributeCount);
    }
  }

  @Override
  public void contribute(
      final IHierarchy hierarchy, final IAxisMember member, final long contributionCount) {
    assert contributionCount >= 0 : hierarchy.getHierarchyInfo().toString();
    this.contributorCount += contributionCount;

    final List<ILevelInfo> levels = hierarchy.getLevels();
    final int levelCount = levels.size();
    // Descent also stops once this member reaches the depth of the contributed member, so deeper
    // levels are never created from it.
    if (this.depth == levelCount - 1 || this.depth == member.getDepth()) {
      // no reason to go deeper
      return;
    }

    // go deeper and create members when needed
    final int childDepth = this.depth + 1;
    // The path is read from the contributed member's own ancestors, not from an explicit array.
    final Object childDiscriminator =
        AxisMember.getAncestorAtDepth(member, childDepth).getDiscriminator();
    IParentAxisMember selectedChild = contribute(hierarchy, childDiscriminator);
    selectedChild.contribute(hierarchy, member, contributionCount);
  }

  /**
   * Returns the child member corresponding to childDiscriminator in childMembers. If it does not
   * exist, it created and added to childMembers.
   *
   * @param hierarchy The current {@link IHierarchy}
   * @param childDiscriminator The {@link Object} used to discriminate children along their parent.
   * @return the selected child. Never null.
   */
  protected IParentAxisMember contribute(
      final IHierarchy hierarchy, final Object childDiscriminator) {
    // Get-or-create. The hierarchy must be an AxisHierarchy, and new members take the
    // discriminator's toString() as their name, so a null discriminator must never reach this
    // point.
    ITransactionalAxisMember selectedChild = this.childMembers.get(childDiscriminator);
    if (selectedChild == null) {
      final AxisHierarchy _hierarchy = (AxisHierarchy) hierarchy;
      selectedChild =
          _hierarchy.createMember(
              childDiscriminator, childDiscriminator.toString(), this);
      // The map is keyed by the created member's discriminator, which is the key later lookups
      // use.
      this.childMembers.put(selectedChild.getDiscriminator(), selectedChild);
    }
    return selectedChild;
  }

  @Override
  public void merge(
      final IHierarchy baseHierarchy,
      IHierarchy hierarchyToMerge,
      final IParentAxisMember memberToMerge,
      boolean toRemove,
      List<IMember> added,
      List<IMember> removed)
      throws MergeException {
    if (toRemove) {
      MergeUtils.removeMerge(baseHierarchy, hierarchyToMerge, this, memberToMerge, removed);
    } else {
      // Adding and removing go through the same helper class, but each receives only the list it
      // fills: removal records removals, addition records additions.
      MergeUtils.addMerge(
          (AxisHierarchy) baseHierarchy, hierarchyToMerge, this, memberToMerge, added);
    }
  }

  @Override
  public void mergeLeafMemberValues(
      final IHierarchy baseHierarchy,
      final IHierarchy toMergeHierarchy,
      final IParentAxisMember toMergeMember,
      final boolean toRemove) {
    // A leaf merge only adjusts this member's count; its children are not visited.
    mergeMemberValues(baseHierarchy, toMergeHierarchy, toMergeMember, toRemove);
  }

  /**
   * Computes the hash code for this object. The computation only takes into account the
   * discriminator and parent fields because their are sufficient to identify a member.
   *
   * @return the hash code for this object
   */
  protected int computeHashCode() {
    // Hash example: discriminator hash 5 with parent hash 7 gives 31 * 5 + 7 = 162. A root member
    // uses the discriminator hash alone.
    int hashcode = this.discriminator == null ? 0 : this.discriminator.hashCode();
    if (this.parent != null) {
      hashcode = 31 * hashcode + this.parent.hashCode();
    }
    return hashcode;
  }

  @Override
  public int hashCode() {
    return this.hashcode;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality only looks at discriminator and parent, compared recursively up to the root. The
    // contributor count and the name are ignored, and any IParentAxisMember implementation can be
    // equal to this one.
    if ((obj != null) && (obj instanceof IParentAxisMember)) {
      final IParentAxisMember member = (IParentAxisMember) obj;
      if (this.discriminator == null
          ? member.getDiscriminator() != null
          : !this.discriminator.equals(member.getDiscriminator())) {
        return false;
      }
      if (this.parent == null
          ? member.getParent() != null
          : !this.parent.equals(member.getParent())) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public ITransactionalAxisMember clone() {
    // The copy keeps the same parent reference as this member. The children cloned below keep
    // their own parent references, which point to the members being copied.
    TransactionalAxisMember cloned = createClone();
    // The count is copied separately because the constructor always starts it at zero.
    cloned.contributorCount = this.contributorCount;
    Map<Object, ITransactionalAxisMember> clonedChildren = cloned.getChildren();
    for (final Entry<Object, ITransactionalAxisMember> childMember : this.childMembers.entrySet()) {
      final Object childDiscriminator = childMember.getKey();
      ITransactionalAxisMember child = childMember.getValue();
      // Children are deep-copied, so changing the clone's subtree leaves this one untouched.
      clonedChildren.put(childDiscriminator, child.clone());
    }

    return cloned;
  }

  /**
   * Creates a cloned instance of this object.
   *
   * @return The cloned instance
   */
  protected TransactionalAxisMember createClone() {
    return new TransactionalAxisMember(
        this.discriminator, this.name, this.levelInfo, this.parent, this.deepestLvl);
  }

  @Override
  public String toString() {
    // The capacity is only a sizing hint; longer paths simply grow the builder.
    final StringBuilder sb = new StringBuilder(96); // fair default initial capacity
    sb.append("AxisMember [discriminator=")
        .append(this.discriminator)
        .append(", depth=")
        .append(this.depth)
        .append(", contributorCount=")
        .append(this.contributorCount)
        .append(", path=")
        .append(Arrays.toString(this.getObjectPath()))
        .append(']');
    return sb.toString();
  }

  @Override
  public void mergeMemberValues(
      final IHierarchy baseHierarchy,
      final IHierarchy toMergeHierarchy,
      final IParentAxisMember toMergeMember,
      final boolean toRemove) {
    if (toRemove) {
      // On removal, the count is decremented before the check, so when the exception is thrown the
      // member is left with the negative value.
      this.contributorCount -=
          ((ITransactionalAxisMember) toMergeMember).getContributorsCount();
      if (this.contributorCount < 0) {
        throw new IllegalStateException("Contributors count is negative for " + this);
      }
    } else {
      this.contributorCount += ((ITransactionalAxisMember) toMergeMember).getContributorsCount();
    }
  }

  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return getLevelInfo().getHierarchyInfo();
  }

  @Override
  public ILevelInfo getLevelInfo() {
    return this.levelInfo;
  }
}
