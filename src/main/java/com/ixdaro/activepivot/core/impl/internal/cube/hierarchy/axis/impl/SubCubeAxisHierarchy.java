package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.impl.ASubCubeHierarchy;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.internal.util.AFilteringIterator;
import com.ixdaro.tech.core.internal.util.FilteringIterator;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Utility class to make a member from another hierarchy implementation visible or not
 * in a given {@link ISubCubeProperties sub-cube}
 */
public class SubCubeAxisHierarchy extends ASubCubeHierarchy<IInternalAxisHierarchy>
    implements
    IInternalAxisHierarchy {

  /** Serial version UID. */
  private static final long serialVersionUID = -2449195529687142837L;

  /** Type of the contribution. */
  public static final String PLUGIN_TYPE = "SubCube-Axis";

  /**
   * Constructor.
   *
   * @param context the context
   * @param hierarchy The original (full) hierarchy
   */
  public SubCubeAxisHierarchy(final IContext context, final IAxisHierarchy hierarchy) {
    // The given hierarchy must also implement IInternalAxisHierarchy, or this cast throws
    // ClassCastException.
    super(context, (IInternalAxisHierarchy) hierarchy);
  }

  @Override
  public final IAxisHierarchy getBaseHierarchy() {
    return element;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final int depth) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    if (tree == null) {
      return element.retrieveMembers(depth);
    }

    // A path of depth + 1 null entries asks the tree for every visible member at that depth; depth
    // 0 gives a one-entry path.
    return retrieveMembers(tree, new Object[depth + 1]);
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    return tree == null ? element.retrieveMembers(stringPath) : retrieveMembers(tree, stringPath);
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final Object[] objectPath) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    return tree == null ? element.retrieveMembers(objectPath) : retrieveMembers(tree, objectPath);
  }

  /**
   * Retrieve members in a {@link ISubCubeTree}, with an object path.
   *
   * @param tree the set of members
   * @param memberPath the member path to use
   *
   * @return retrieved members
   */
  public List<IAxisMember> retrieveMembers(final ISubCubeTree tree, final Object[] memberPath) {
    final Set<? extends IAxisMember> results = unsortedRetrieveMembers(tree, memberPath);
    if (results.isEmpty()) {
      return Collections.emptyList();
    }

    final List<IAxisMember> retrievedMembers = new ArrayList<>(results);
    // Results come back from a set in no fixed order, so they are sorted by level before being
    // returned.
    Collections.sort(retrievedMembers, new MemberComparator(getLevels()));
    return retrievedMembers;
  }

  /**
   * Retrieve members in a {@link ISubCubeTree}, with a string path.
   *
   * @param tree the set of members
   * @param stringPath the member path to use
   *
   * @return retrieved members
   */
  public List<IAxisMember> retrieveMembers(final ISubCubeTree tree, final String[] stringPath) {
    final Set<IAxisMember> results = tree.retrieveAxisMembers(stringPath, element);
    // Unlike the object-path lookup, this one reads the tree directly and has to handle a null
    // result itself.
    if (results == null || results.isEmpty()) {
      return Collections.emptyList();
    }

    final List<IAxisMember> retrievedMembers = new ArrayList<>(results);
    Collections.sort(retrievedMembers, new MemberComparator(getLevels()));
    return retrievedMembers;
  }

  @Override
  public IAxisMember retrieveMember(String name, boolean caseSensitive) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    // Without a name index the lookup walks the whole hierarchy depth first and keeps the first
    // member that both matches and is visible; returning false from the procedure ends the walk
    // early.
    if (!InternalHierarchiesUtil.areMembersIndexedByName(element.getHierarchyInfo())
        && !element.getHierarchyInfo().isVirtual()) {
      // If objects are not indexed by name, we need to go through all of them...
      final IAxisMember[] result = new IAxisMember[1];
      // The one-slot array lets the lambda hand its result back, since a captured local cannot be
      // assigned inside it.
      element.applyProcedureByDfs(member -> {
        if (StringUtil.equals(name, member.getName(), caseSensitive)) {
          // Check if the member is visible in the sub cube
          if (tree == null || tree.canAccessMember(member)) {
            result[0] = member;
            return false;
          }
        }
        return true;
      });
      return result[0];
    }

    final IAxisMember m = element.retrieveMember(name, caseSensitive);
    if (null == m) {
      // No member
      return null;
    }

    if (null == tree) {
      // No sub cube
      return m;
    }

    return tree.canAccessMember(m) ? m : null;
  }

  @Override
  public void applyProcedureByDfs(final Predicate<IAxisMember> procedure) {
    // The walk is not filtered, so callers get hidden members too.
    element.applyProcedureByDfs(procedure);
  }

  @Override
  public IMemberPropertyEvaluator getMemberPropertyEvaluator(
      final IDatabaseVersion databaseVersion) {
    // We don't care about what tuples are visible in the subcube
    return element.getMemberPropertyEvaluator(databaseVersion);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final int depth) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> underlyingIt = element.membersIterator(depth);
    return tree == null ? underlyingIt : new SubCubeFilterIterator(underlyingIt, depth, tree);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final String[] stringPath) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> underlyingIt = element.membersIterator(stringPath);
    // A path of n entries ends at depth n - 1, which sets how many ancestors each filtered member
    // must supply.
    return tree == null ? underlyingIt
        : new SubCubeFilterIterator(underlyingIt, stringPath.length - 1, tree);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final Object[] objectPath) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> underlyingIt = element.membersIterator(objectPath);
    return tree == null ? underlyingIt
        : new SubCubeFilterIterator(underlyingIt, objectPath.length - 1, tree);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIteratorFrom(
      final Object[] objectPath,
      final boolean forward) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> underlyingIt =
        element.membersIteratorFrom(objectPath, forward);
    return tree == null ? underlyingIt
        : new SubCubeFilterIterator(underlyingIt, objectPath.length - 1, tree);
  }

  @Override
  public Iterator<? extends IAxisMember> reverseMembersIterator(final Object[] objectPath) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> underlyingIt = element.reverseMembersIterator(objectPath);
    return tree == null ? underlyingIt
        : new SubCubeFilterIterator(underlyingIt, objectPath.length - 1, tree);
  }

  @Override
  public IAxisMember getDefaultMember() {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final IAxisMember dm = element.getDefaultMember();
    if (null != tree && null != dm) {
      // Now check that the member is in the sub cube. If not return the first one
      // This in order to avoid setting a default member that does not exist in the sub cube
      final boolean isAccessible = tree.canAccessMemberPath(Arrays.asList(dm.getObjectPath()));
      if (!isAccessible) {
        // A hidden default member is swapped for the first visible member at depth 0, or null when
        // the sub-cube leaves none visible.
        final Iterator<? extends IAxisMember> it = membersIterator(0);
        return it.hasNext() ? it.next() : null;
      }
    }
    return dm;
  }

  @Override
  public IAxisMember getChild(IAxisMember parent, Object discriminator) {

    final ISubCubeTree tree = retrieveSubCubeTree();

    if (null == tree) {
      // No sub cube, just delegate
      return element.getChild(parent, discriminator);
    }

    // Create the child path
    final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
    path[path.length - 1] = discriminator;

    final List<? extends IAxisMember> members = retrieveMembers(path);
    if (members.isEmpty()) {
      return null;
    } else {
      return members.get(0);
    }
  }

  @Override
  public IAxisMember retrieveChild(final IAxisMember parent, final String name) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final IAxisMember child = element.retrieveChild(parent, name);
    if (null == tree) {
      // No sub cube, no check done
      return child;
    }
    if (child != null) {
      // The tree checks the child's whole path from the root, not only the child itself.
      return tree.canAccessMember(createMemberPath(child)) ? child : null;
    }
    return null;
  }

  /**
   * Computes the path of a an {@link IAxisMember}.
   *
   * @param member Member to get the path of
   * @return the path
   */
  protected List<IAxisMember> createMemberPath(IAxisMember member) {

    // Build path
    final IAxisMember[] path = new IAxisMember[member.getDepth() + 1];
    IAxisMember currentMember = member;
    while (null != currentMember) {
      path[currentMember.getDepth()] = currentMember;
      currentMember = currentMember.getParent();
    }
    return Arrays.asList(path);

  }

  @Override
  public List<? extends IAxisMember> getChildren(final IAxisMember parent) {
    if (null == retrieveSubCubeTree()) {
      return element.getChildren(parent);
    }

    // Else, create the paths of all children
    final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
    return retrieveMembers(path);
  }

  @Override
  public Iterator<? extends IAxisMember> getChildrenIterator(final IAxisMember parent) {
    final ISubCubeTree tree = retrieveSubCubeTree();
    final Iterator<? extends IAxisMember> it = element.getChildrenIterator(parent);
    if (tree == null) {
      return it;
    }
    return new FilteringIterator<>(it, new Predicate<IAxisMember>() {
      IAxisMember[] path = null;
      List<IAxisMember> list = null;

      @Override
      public boolean test(final IAxisMember element) {
        // The first member fixes every ancestor in the buffer; later members of the same iterator
        // are siblings sharing that parent, so only their own slot at the child depth is
        // overwritten before the check.
        if (path == null) {
          IAxisMember current = element;
          path = new IAxisMember[current.getDepth() + 1];
          for (int i = path.length - 1; i >= 0; i--) {
            path[i] = current;
            current = current.getParent();
          }
          list = Arrays.asList(path);
        } else {
          path[element.getDepth()] = element;
        }
        return tree.canAccessMember(list);
      }
    });
  }

  @Override
  public int estimateLevelCardinality(final int levelOrdinal) {
    // The first level is counted exactly from the visible members; deeper levels are estimated
    // from the visible members one level up.
    if (0 == levelOrdinal) {
      return retrieveMembers(0).size();
    }

    final ISubCubeTree tree = retrieveSubCubeTree();
    if (tree == null) {
      return element.estimateLevelCardinality(levelOrdinal);
    }
    // "Loads" all members of the level before it
    final Collection<? extends IAxisMember> members =
        unsortedRetrieveMembers(tree, new Object[levelOrdinal]);

    // Estimate children of these members
    int count = 0;
    for (final IAxisMember member : members) {
      // Children are estimated on the base hierarchy, so the count includes children that the
      // sub-cube may hide.
      count += estimateChildren(member);
    }
    return count;
  }

  @Override
  public int estimateChildren(final IAxisMember parent) {
    return element.estimateChildren(parent);
  }

  /**
   * Gives <em>unsorted</em> members.
   *
   * @param tree filter
   * @param memberPath input
   * @return unsorted members
   */
  protected Set<? extends IAxisMember> unsortedRetrieveMembers(final ISubCubeTree tree,
      final Object[] memberPath) {
    // A null answer from the tree is turned into an empty set, so callers never need a null check.
    final Set<IAxisMember> results = tree.retrieveAxisMembers(memberPath, element);
    return null != results ? results : Collections.emptySet();
  }

  /**
   * Search for the sub cube node corresponding to this hierarchy of delegate.
   * 
   * @return SubCubeTree or {@code null}
   */
  protected ISubCubeTree retrieveSubCubeTree() {
    // With no sub-cube in the context, every method hands the call to the base hierarchy
    // unfiltered.
    final ISubCubeProperties subCubeFromContext = CubeFilterUtil.getSubCubeFromContext(context);
    if (subCubeFromContext == null) {
      return null;
    }
    return CubeFilterUtil.getSubCubeTree(subCubeFromContext,
        element.getHierarchyInfo().getDimensionInfo().getName(),
        element.getName());

  }

  @Override
  public boolean isEmpty() {
    final ISubCubeTree tree = retrieveSubCubeTree();
    if (null == tree) {
      // No sub cube, just delegate
      return element.isEmpty();
    }

    // Emptiness is judged from visible members at depth 0, since the base hierarchy can hold
    // members the sub-cube hides.
    final Iterator<? extends IAxisMember> it = membersIterator(0);
    return !it.hasNext();

  }

  @Override
  public boolean hasMdxLeafMember(int lvlOrdinal) {
    // this is dependant on the actual members elements of the hierarchy and not on the subcube
    return element.hasMdxLeafMember(lvlOrdinal);
  }

  /**
   * An {@link AFilteringIterator} used to filter deep iteration.
   *
   * Note: To increase performance on massive iterations it is built to reuse the same path object
   *
   */
  protected static class SubCubeFilterIterator extends AFilteringIterator<IAxisMember> {

    /** Reusable path buffer */
    protected final IAxisMember[] pathBuffer;

    /** List wrapping the path buffer */
    protected final List<IAxisMember> pathBufferWrapper;

    /** Sub Cube Tree to check against. */
    protected final ISubCubeTree tree;

    /**
     * Constructor.
     *
     * @param underlying underlying iterator
     * @param depth depth of the iteration
     * @param tree sub cube tree to check against
     */
    public SubCubeFilterIterator(
        final Iterator<? extends IAxisMember> underlying,
        final int depth,
        final ISubCubeTree tree) {
      super(underlying);
      this.tree = tree;
      // One slot per level from the root down to the iterated depth, for example depth 2 gives a
      // buffer of three members.
      pathBuffer = new IAxisMember[depth + 1];
      pathBufferWrapper = Arrays.asList(pathBuffer);
      // Prefetches the first accepted member here, so hasNext is already valid once construction
      // ends; the fields it reads must therefore be assigned before this call.
      doComputeNext();
    }

    @Override
    protected boolean match(IAxisMember elem) {
      // The buffer is shared across calls, so each match rewrites every slot from the member up to
      // the root; a member shallower than the iteration depth would reach a null parent before
      // slot 0 is filled.
      IAxisMember[] path = pathBuffer;
      IAxisMember currentElement = elem;
      for (int i = path.length - 1; i >= 0; i--) {
        path[i] = currentElement;
        currentElement = currentElement.getParent();
      }
      return tree.canAccessMember(pathBufferWrapper);
    }
  }
}
