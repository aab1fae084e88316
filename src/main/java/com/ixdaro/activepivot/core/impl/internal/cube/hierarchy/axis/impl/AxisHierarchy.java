/*
 * Keeps the members of an axis hierarchy in a tree under one root member and answers lookups,
 * iteration and cardinality estimates by walking that tree. Member paths either come in through
 * the contribute methods or are copied from another hierarchy through merge, and each time the
 * root picks or creates the first-level child and hands the rest of the work to it. Lookups turn a
 * level depth, an object path or a name path into an iterator from the inner iterator classes,
 * which start at the shared root field. Virtual hierarchies get a root that takes no children and
 * ignores all contributions and merges.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.MergeUtils;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.AHierarchy;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl.MemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;
import com.ixdaro.database.api.IDatabaseVersion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * An axis hierarchy stores axis members in a tree according to the {@link ITransactionalAxisMember}
 * implementation from {@link #createRootMember()}.
 */
public class AxisHierarchy extends AHierarchy implements IAxisHierarchyCollector {

	/** Generated serial UID */
	private static final long serialVersionUID = 60105L;

	/**
	 * Single root of the tree, set once in the constructor; it sits above level 0 at depth -1 with
	 * an empty object path, and the inner iterators and root classes all read it.
	 */
	protected final ITransactionalAxisMember rootMember;

	/** Level infos for that hierarchy */
	private final List<ILevelInfo> levelInfos;

	/**
	 * The level list is copied with List.copyOf before createRootMember runs, so the copy cannot
	 * be changed later and the root's getDeepestLevel can read it.
	 */
	public AxisHierarchy(final IHierarchyInfo hierarchyInfo, final List<? extends ILevelInfo> levelInfos) {
		super(hierarchyInfo);
		this.levelInfos = List.copyOf(levelInfos);
		this.rootMember = this.createRootMember();
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return this.levelInfos;
	}

	/**
	 * Creates an {@link ITransactionalAxisMember} whose type depends on the nature of the hierarchy.
	 *
	 * @return a member that will be used as root for the axis hierarchy
	 */
	protected ITransactionalAxisMember createRootMember() {
		// A virtual hierarchy gets a root that stores nothing, so contributions and merges into it
		// have no effect.
		if (this.hierarchyInfo.isVirtual()) {
			return new ChildFreeRootAxisMember();
		} else {
			return new RootAxisMember();
		}
	}

	/**
	 * Each retrieveMembers overload drains the matching membersIterator into a new list, so the
	 * result is a snapshot and later contributions do not change it.
	 */
	@Override
	public List<? extends ITransactionalAxisMember> retrieveMembers(final int depth) {
		final List<ITransactionalAxisMember> result = new ArrayList<>();
		this.membersIterator(depth).forEachRemaining(result::add);
		return result;
	}

	@Override
	public List<? extends ITransactionalAxisMember> retrieveMembers(final Object[] objectPath) {
		final List<ITransactionalAxisMember> result = new ArrayList<>();
		this.membersIterator(objectPath).forEachRemaining(result::add);
		return result;
	}

	@Override
	public List<? extends ITransactionalAxisMember> retrieveMembers(final String[] stringPath) {
		final List<ITransactionalAxisMember> result = new ArrayList<>();
		this.membersIterator(stringPath).forEachRemaining(result::add);
		return result;
	}

	@Override
	public IAxisMember retrieveMember(final String name, final boolean caseSensitive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<? extends ITransactionalAxisMember> membersIterator(final int depth) {
		final Iterator<? extends ITransactionalAxisMember> result;
		// Depth -1 is the root's own depth, so it is the smallest value accepted; -2 or lower is
		// rejected at once.
		if (depth < -1) {
			throw new IllegalArgumentException(
					"[h=Hierarchy " + this.getName() + "]:Cannot retrieve member at depth = " + depth);
		} else if (depth == -1) {
			result = Collections.singletonList(this.rootMember).iterator();
		} else {
			// A path of depth + 1 null slots; for depth 1 that is {null, null}, which is the shape
			// this class passes to the path iterator to get a whole level.
			result = new MembersFromObjectPathIterator(new Object[depth + 1]);
		}
		return result;
	}

	@Override
	public Iterator<? extends ITransactionalAxisMember> membersIterator(final Object[] objectPath) {
		// An empty path, or one with more entries than there are levels, cannot name a member, so
		// an empty iterator is returned rather than an exception.
		if (objectPath.length == 0 || objectPath.length > this.getLevels().size()) {
			// invalid object path
			return Collections.emptyIterator();
		} else {
			return new MembersFromObjectPathIterator(objectPath);
		}
	}

	@Override
	public Iterator<? extends ITransactionalAxisMember> membersIterator(final String[] stringPath) {
		if (stringPath.length == 0 || stringPath.length > this.getLevels().size()) {
			// invalid string path
			return Collections.emptyIterator();
		} else {
			return new MembersFromStringPathIterator(stringPath);
		}
	}

	/**
	 * Throws {@link UnsupportedOperationException}: Transactional Hierarchies should not need to iterate over transaction
	 * members in reverse order.
	 *
	 * @param objectPath an object path of a member
	 */
	@Override
	public Iterator<? extends ITransactionalAxisMember> reverseMembersIterator(final Object[] objectPath) {
		throw new UnsupportedOperationException(
				"Transactional Hierarchies should not need to iterate over transaction members in reverse order.");
	}

	/**
	 * 对于Axis类型而言, 还要检查自己的path和objectPath是否匹配
	 */
	@Override
	public Iterator<? extends ITransactionalAxisMember> membersIteratorFrom(final Object[] objectPath,
			final boolean forward) {
		// Extract the level extrapolated from the object path
		final int depth = objectPath.length - 1;

		// A path of length n names level n - 1, so an empty path (depth -1) and a path longer than
		// the level list both throw here, unlike membersIterator(Object[]), which returns an empty
		// iterator.
		if (depth < 0 || depth >= this.levelInfos.size()) {
			throw new IllegalArgumentException("Invalid depth for object path: " + depth);
		}

		// Check the object path exists
		final List<? extends ITransactionalAxisMember> foundMembers = this.retrieveMembers(objectPath);
		// An unknown path gives an empty iterator in both directions rather than the whole level.
		if (foundMembers.isEmpty()) {
			// Invalid object path
			return Collections.emptyIterator();
		}

		// The whole level the path belongs to is walked in tree order, and the position of the
		// path inside it splits the members into before and after.
		final Iterator<? extends ITransactionalAxisMember> iterator = this.membersIterator(depth);
		// skipUntilPath consumes the matching member as well, so the forward iterator starts just
		// after it; for level members A, B, C and a path naming B it yields only C.
		if (forward) {
			// Forward iteration, skip the first members
			skipUntilPath(iterator, objectPath);
			return iterator;
		} else {
			// Backward iteration, store members until objectPath is found, then return the previous members

			final Deque<ITransactionalAxisMember> previousMembers = new ArrayDeque<>();
			// Members before the match are pushed onto a stack, so the iterator returns them
			// nearest first; for A, B, C and a path naming C it yields B, then A.
			while (iterator.hasNext()) {
				final ITransactionalAxisMember member = iterator.next();
				if (matchesObjectPath(member, objectPath)) {
					break;
				}
				previousMembers.push(member);
			}
			return previousMembers.iterator();
		}
	}

	/**
	 * Advances the shared iterator in place; if no member matches, the iterator ends up exhausted.
	 */
	private void skipUntilPath(final Iterator<? extends ITransactionalAxisMember> iterator, final Object[] objectPath) {
		while (iterator.hasNext()) {
			final ITransactionalAxisMember member = iterator.next();
			if (matchesObjectPath(member, objectPath)) {
				return;
			}
		}
	}

	/**
	 * Matches by walking from the member up through its parents, comparing one discriminator at
	 * each level from the last path entry to the first; for the path {"EU", "FR"} the member must
	 * be at depth 1 with discriminator "FR" and have a parent with "EU".
	 */
	private boolean matchesObjectPath(final ITransactionalAxisMember member, final Object[] objectPath) {
		// The depth check first rules out members on other levels, since a shorter ancestor chain
		// would otherwise run past the root.
		if (member.getDepth() != objectPath.length - 1) {
			return false;
		}
		IAxisMember current = member;
		for (int idx = objectPath.length - 1; idx >= 0; idx--) {
			if (current == null || !Objects.equals(objectPath[idx], current.getDiscriminator())) {
				return false;
			}
			current = current.getParent();
		}
		return true;
	}

	/**
	 * @return the very first member of this hierarchy found by DFS or <code>null</code> if hierarchy has no member
	 */
	@Override
	public ITransactionalAxisMember getDefaultMember() {
		// The first member of level 0 in iteration order; which one that is follows the iteration
		// order of the children maps that createMap builds.
		final Iterator<? extends ITransactionalAxisMember> it = this.membersIterator(0);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public void applyProcedureByDfs(final Predicate<IAxisMember> procedure) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IMemberPropertyEvaluator getMemberPropertyEvaluator(final IDatabaseVersion version) {
		return new MemberPropertyEvaluator(version);
	}

	/**
	 * Resolves object paths against the live tree, reading the children maps of the actual members
	 * with no copying.
	 */
	class MembersFromObjectPathIterator extends
			AAxisHierarchyIterator.AMembersFromObjectPathIterator<ITransactionalAxisMember, ITransactionalAxisMember> {

		public MembersFromObjectPathIterator(final Object[] objectPath) {
			super(objectPath);
			// init runs only after super(objectPath) has stored the path, and it reaches the
			// enclosing hierarchy's rootMember through getRootMember.
			this.init();
		}

		@Override
		protected ITransactionalAxisMember[] createCurrentValuesArray(final int length) {
			return new ITransactionalAxisMember[length];
		}

		@Override
		protected ITransactionalAxisMember getRootMember() {
			return AxisHierarchy.this.rootMember;
		}

		@Override
		protected ITransactionalAxisMember getMember(final ITransactionalAxisMember value) {
			return value;
		}

		@Override
		protected Iterator<? extends ITransactionalAxisMember> getChildren(final ITransactionalAxisMember parent) {
			return parent.getChildren().values().iterator();
		}

		@Override
		protected ITransactionalAxisMember getChild(final ITransactionalAxisMember parent,
				final Object discriminator) {
			return parent.getChildren().get(discriminator);
		}
	}

	/**
	 * Same walk as the object path iterator, but each step goes to a child by its name instead of
	 * its discriminator.
	 */
	class MembersFromStringPathIterator extends
			AAxisHierarchyIterator.AMembersFromStringPathIterator<ITransactionalAxisMember, ITransactionalAxisMember> {

		public MembersFromStringPathIterator(final String[] strPath) {
			super(strPath);
			this.init();
		}

		@Override
		protected ITransactionalAxisMember[] createCurrentValuesArray(final int length) {
			return new ITransactionalAxisMember[length];
		}

		@Override
		protected ITransactionalAxisMember getRootMember() {
			return AxisHierarchy.this.rootMember;
		}

		@Override
		protected ITransactionalAxisMember getMember(final ITransactionalAxisMember value) {
			return value;
		}

		@Override
		protected Iterator<? extends ITransactionalAxisMember> getChildren(final ITransactionalAxisMember parent) {
			return parent.getChildren().values().iterator();
		}

		@Override
		protected ITransactionalAxisMember getChild(final ITransactionalAxisMember parent, final String name) {
			// Name lookup goes through retrieveChild, a scan of the children comparing names.
			return parent.retrieveChild(name);
		}
	}

	/**
	 * The parent may belong to another hierarchy, so it is found again in this tree by its object
	 * path and the first match is used; null when this tree has no member there.
	 */
	@Override
	public ITransactionalAxisMember getChild(final IAxisMember parent, final Object discriminator) {
		final List<? extends ITransactionalAxisMember> members = this.retrieveMembers(parent.getObjectPath());
		if (members.isEmpty()) {
			return null;
		}
		return (ITransactionalAxisMember) members.get(0).getChildren().get(discriminator);
	}

	@Override
	public ITransactionalAxisMember retrieveChild(final IAxisMember parent, final String childName) {
		final List<? extends ITransactionalAxisMember> members = this.retrieveMembers(parent.getObjectPath());
		if (members.isEmpty()) {
			return null;
		}
		return members.get(0).retrieveChild(childName);
	}

	@Override
	public List<? extends ITransactionalAxisMember> getChildren(final IAxisMember parent) {
		// Copies the parent's path and adds one null slot at the end, for example {"EU"} becomes
		// {"EU", null}, the same shape membersIterator(int) uses for a whole level, here placed
		// under the parent.
		final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
		return this.retrieveMembers(path);
	}

	@Override
	public Iterator<? extends ITransactionalAxisMember> getChildrenIterator(final IAxisMember parent) {
		return this.getChildren(parent).iterator();
	}

	@Override
	public int estimateLevelCardinality(final int levelOrdinal) {
		// Level 0 has no parent level to add up, so its members are counted directly.
		if (0 == levelOrdinal) {
			return this.retrieveMembers(0).size();
		}

		// Any other level is counted as the sum of the child counts of every member one level up;
		// with two parents holding 3 and 4 children, level 1 gives 7.
		final List<? extends ITransactionalAxisMember> members = this.retrieveMembers(levelOrdinal - 1);
		int count = 0;
		for (final ITransactionalAxisMember member : members) {
			count += member.getChildren().size();
		}
		return count;
	}

	@Override
	public int estimateChildren(final IAxisMember parent) {
		// As in getChild, the parent is found by object path in this tree, and a missing parent
		// gives 0 children.
		final List<? extends IParentAxisMember> members = this.retrieveMembers(parent.getObjectPath());
		if (members.isEmpty()) {
			return 0;
		}
		return members.get(0).getChildren().size();
	}

	/**
	 * Slicing when the first level is not of type ALL; a non-slicing hierarchy keeps a single
	 * first-level member that every path goes under.
	 */
	protected boolean isSlicing() {
		return ILevelInfo.ClassificationType.ALL != this.levelInfos.get(0).getClassificationType();
	}

	@Override
	public void contributeMember(final Object[] memberPath, final long contributionCount) throws ContributionException {
		this.rootMember.contributeMember(this, memberPath, contributionCount);
	}

	@Override
	public void contributeMember(final IAxisMember member, final long contributionCount) {
		// This entry point needs a strictly positive count, while contributeMembers hands the root
		// a count of 0 when incrementCount is false.
		assert contributionCount > 0 : member.toString();
		this.rootMember.contribute(this, member, contributionCount);
	}

	public void merge(final IHierarchy hierarchyToMerge, final boolean toRemove,
			final List<IMember> addedMembers, final List<IMember> removedMembers)
			throws MergeException {
		// Only AxisHierarchy instances can be merged here, and the merge works on both trees
		// starting from their roots.
		final AxisHierarchy castedHierarchy = (AxisHierarchy) hierarchyToMerge;
		this.rootMember.merge(this, castedHierarchy, castedHierarchy.rootMember,
				toRemove, addedMembers, removedMembers);
	}

	@Override
	public void merge(final IHierarchy hierarchy) throws MergeException {
		// A null hierarchy does nothing, any other type of hierarchy throws, and an AxisHierarchy
		// is add-merged with no lists of added or removed members.
		if (hierarchy instanceof AxisHierarchy) {
			this.merge(hierarchy, false, null, null);
		} else if (hierarchy != null) {
			throw new UnsupportedOperationException(
					"Cannot merge " + hierarchy + " into an AxisHierarchy");
		}
	}

	public void clear() {
		this.rootMember.clear();
	}

	@Override
	public Properties getProperties() {
		return this.hierarchyInfo.getProperties();
	}

	protected Map<Object, ITransactionalAxisMember> createMap() {
		return new HashMap<>();
	}

	/**
	 * A null parent makes the new member a first-level member at depth 0; otherwise it goes one
	 * level below its parent, and its level info is taken from the level list at that depth.
	 */
	public ITransactionalAxisMember createMember(final Object discriminator, final String name,
			final ITransactionalAxisMember parent) {
		final int depth = parent == null ? 0 : parent.getDepth() + 1;
		final int levelCount = this.levelInfos.size();
		if (depth > levelCount) {
			throw new IllegalArgumentException(
					" Depth is " + depth + ", but maximum depth is " + levelCount);
		} else {
			return new TransactionalAxisMember(discriminator, name, this.levelInfos.get(depth),
					parent, levelCount - 1);
		}
	}

	@Override
	public AxisHierarchy cloneWithMembers(final List<? extends IMember> members) {
		// The raw cast lets the IMember list be passed as axis members, and every member is
		// contributed with a count of 1.
		return this.cloneWithMembers((List) members, true);
	}

	protected AxisHierarchy cloneWithMembers(
			final List<? extends IAxisMember> members,
			final boolean incrementCount) {
		final int numMembers = members != null ? members.size() : 0;
		// A null or empty list gives null rather than an empty hierarchy, so callers must check
		// the result.
		if (numMembers == 0) {
			return null;
		}

		// The clone shares this hierarchy's info and level list but starts with a new empty root,
		// so its tree is fully separate.
		final AxisHierarchy clone = new AxisHierarchy(this.getHierarchyInfo(), this.getLevels());
		clone.contributeMembers(incrementCount, members);
		return clone;
	}

	@Override
	public void contributeMembers(final boolean incrementCount,
			final List<? extends IAxisMember> members) {
		// A count of 0 still creates the members' paths in the tree, for callers that do not want
		// counts raised.
		final long count = incrementCount ? 1L : 0L;
		for (final IAxisMember member : members) {
			this.rootMember.contribute(this, member, count);
		}
	}

	@Override
	public boolean isEmpty() {
		// An empty root means empty for any hierarchy; a virtual hierarchy with a non-empty root
		// counts as not empty and is not searched.
		if (this.rootMember.isEmpty()) {
			return true;
		} else {
			if (this.hierarchyInfo.isVirtual()) {
				return false;
			} else {
				return isEmpty(this);
			}
		}
	}

	/**
	 * Works through the IAxisHierarchy interface, so it goes down through getChildren on the given
	 * hierarchy, not through the root's maps.
	 */
	protected static boolean isEmpty(final IAxisHierarchy hierarchy) {
		final Collection<? extends IAxisMember> members = hierarchy.retrieveMembers(0);
		if (null == members || members.isEmpty()) {
			return true;
		}
		for (final IAxisMember member : members) {
			if (hasLeafChild(hierarchy, member)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A member with no children counts as the leaf found; otherwise the search goes depth-first
	 * through each child and stops at the first leaf.
	 */
	protected static boolean hasLeafChild(final IAxisHierarchy hierarchy, final IAxisMember member) {
		final Collection<? extends IAxisMember> children = hierarchy.getChildren(member);
		if (children.isEmpty()) {
			// Leaf found
			return true;
		}
		for (final IAxisMember child : children) {
			if (hasLeafChild(hierarchy, child)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasMdxLeafMember(final int lvlOrdinal) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Root {@link ITransactionalAxisMember} whose object path is empty and which holds the first level members.
	 */
	// NOT STATIC !!!
	protected class RootAxisMember implements ITransactionalAxisMember {
		/** Generated SUID */
		private static final long serialVersionUID = 2181981329587444197L;
		/** First level members: map discriminator to member */
		protected Map<Object, ITransactionalAxisMember> childMembers;

		/**
		 * createMap is called on the enclosing hierarchy, which is why this class is inner and why
		 * its children map follows that hierarchy's override.
		 */
		protected RootAxisMember() {
			this.childMembers = createMap();
		}

		@Override
		public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
			return this.childMembers;
		}

		/**
		 * Makes a deep copy: a fresh root from createClone, then a clone of every first-level
		 * child put in under the same key; the copy is still bound to the same enclosing
		 * hierarchy.
		 */
		@Override
		public RootAxisMember clone() {
			final RootAxisMember clone = this.createClone();
			final Map<Object, ITransactionalAxisMember> cloneChildMembers = clone.childMembers;
			for (final Map.Entry<Object, ITransactionalAxisMember> childEntry : this.childMembers
					.entrySet()) {
				cloneChildMembers.put(childEntry.getKey(), childEntry.getValue().clone());
			}
			return clone;
		}

		/**
		 * Creates an object that will serve as the final result of {@link #clone()}. The created object doesn't need to have
		 * its children cloned, {@link #clone()} already performs that task.
		 *
		 * @return fresh root member with no children whose class is exactly the same as <code>this</code>'s
		 */
		protected RootAxisMember createClone() {
			return new RootAxisMember();
		}

		@Override
		public void contributeMember(final IHierarchy hierarchy, final Object[] memberPath,
				final long contributionCount) throws ContributionException {
			Object discriminator;
			// When the hierarchy is not slicing, memberPath[0] is not read, so all paths go to the
			// one first-level member with this fixed key.
			if (!AxisHierarchy.this.isSlicing()) {
				// Yes, if it is not a slicing hierarchy, we can always assume the same discriminator.
				discriminator = "AllMember";
			} else {
				discriminator = memberPath[0];
			}
			ITransactionalAxisMember selectedChild = this.childMembers.get(discriminator);
			if (selectedChild == null) {
				selectedChild = AxisHierarchy.this.createMember(discriminator,
						discriminator.toString(), null);
				this.childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contributeMember(hierarchy, memberPath, contributionCount);
		}

		@Override
		public void contribute(final IHierarchy hierarchy, final IParentAxisMember baseMember, final Object[] memberPath,
				final boolean incrementCount) {
			// Here the first path entry is always the key, with no check of isSlicing, unlike
			// contributeMember.
			final Object discriminator = memberPath[0];
			ITransactionalAxisMember selectedChild = this.childMembers.get(discriminator);
			if (selectedChild == null) {
				selectedChild = AxisHierarchy.this.createMember(discriminator,
						discriminator.toString(), null);
				this.childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contribute(hierarchy, baseMember, memberPath, incrementCount);
		}

		@Override
		public void contribute(final IHierarchy hierarchy, final IAxisMember member, final long contributionCount) {
			assert contributionCount >= 0 : hierarchy.getHierarchyInfo().toString();
			// The first-level child is picked from the member's highest ancestor, but the full
			// member is passed down so the child can build or update the rest of its path.
			final IAxisMember highestAncestor = AxisMember.getHighestAncestor(member);

			// First level members
			Object discriminator = highestAncestor.getDiscriminator();

			ITransactionalAxisMember selectedChild = this.childMembers.get(discriminator);
			if (selectedChild == null) {
				// Creates the first level member
				selectedChild = AxisHierarchy.this.createMember(discriminator,
						discriminator.toString(),
						null);
				this.childMembers.put(selectedChild.getDiscriminator(), selectedChild);
			}
			selectedChild.contribute(hierarchy, member, contributionCount);
		}

		@Override
		public void merge(final IHierarchy baseHierarchy,
				final IHierarchy hierarchyToMerge,
				final IParentAxisMember memberToMerge,
				final boolean toRemove,
				final List<IMember> addedMembers,
				final List<IMember> removedMembers) throws MergeException {

			try {
				// toRemove selects MergeUtils.removeMerge, which fills removedMembers; otherwise
				// addMerge fills addedMembers, and the base hierarchy must then be an
				// AxisHierarchy for the cast.
				if (toRemove) {
					MergeUtils.removeMerge(
							baseHierarchy,
							hierarchyToMerge,
							this,
							memberToMerge,
							removedMembers);
				} else {
					MergeUtils.addMerge(
							(AxisHierarchy) baseHierarchy,
							hierarchyToMerge,
							this,
							memberToMerge,
							addedMembers);
				}
			} catch (final Exception e) {
				// Any failure, including a failed cast, is wrapped in a MergeException that names
				// this hierarchy.
				throw new MergeException(
						"Error merging " + AxisHierarchy.this.getName() + " hierarchy",
						e);
			}
		}

		@Override
		public void mergeMemberValues(final IHierarchy baseHierarchy,
				final IHierarchy memberHierarchy,
				final IParentAxisMember newMem,
				final boolean toRemove) {
			// Nothing to do
		}

		@Override
		public void mergeLeafMemberValues(final IHierarchy baseHierarchy,
				final IHierarchy memberHierarchy,
				final IParentAxisMember newMem,
				final boolean toRemove) {
			// Nothing to do
		}

		/**
		 * A linear, case-sensitive scan of the first-level members by name; it returns the first
		 * match in map order, or null when none matches.
		 */
		@Override
		public ITransactionalAxisMember retrieveChild(final String name) {
			for (final ITransactionalAxisMember member : this.childMembers.values()) {
				if (member.getName().equals(name)) {
					return member;
				}
			}
			return null;
		}

		/**
		 * Children are cleared before the map is emptied, so each subtree clears its own members
		 * too.
		 */
		@Override
		public void clear() {
			for (final IParentAxisMember child : this.childMembers.values()) {
				child.clear();
			}
			this.childMembers.clear();
		}

		@Override
		public boolean isEmpty() {
			for (final IParentAxisMember child : this.childMembers.values()) {
				if (!child.isEmpty()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The root keeps no count of its own; its total is the sum of its first-level children's
		 * counts.
		 */
		@Override
		public long getContributorsCount() {
			long r = 0;
			for (final ITransactionalAxisMember child : this.childMembers.values()) {
				r += child.getContributorsCount();
			}
			return r;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		/**
		 * Empty path and depth -1 mark the root as being above level 0; matchesObjectPath and
		 * membersIterator(-1) depend on these values.
		 */
		@Override
		public Object[] getObjectPath() {
			return new Object[0];
		}

		@Override
		public int getDepth() {
			return -1;
		}

		@Override
		public ITransactionalAxisMember getParent() {
			return null;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return AxisHierarchy.this.getHierarchyInfo();
		}

		@Override
		public IAxisMember toImmutableMember() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The deepest level is the index of the last level info, for example 2 for a hierarchy
		 * with three levels.
		 */
		@Override
		public int getDeepestLevel() {
			return AxisHierarchy.this.levelInfos.size() - 1;
		}

		@Override
		public ILevelInfo getLevelInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Properties getProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getDiscriminator() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Special root member for virtual hierarchies.
	 *
	 */
	protected class ChildFreeRootAxisMember implements ITransactionalAxisMember {
		/** Generated SUID */
		private static final long serialVersionUID = 51100L;

		protected ChildFreeRootAxisMember() {
			super();
		}

		@Override
		public Object[] getObjectPath() {
			return new Object[0];
		}

		@Override
		public int getDepth() {
			return -1;
		}

		@Override
		public IParentAxisMember getParent() {
			return null;
		}

		@Override
		public void clear() {
			// Nothing to do
		}

		/**
		 * Always reported as not empty, which is why isEmpty on a virtual hierarchy returns false
		 * without searching the tree.
		 */
		@Override
		public boolean isEmpty() {
			// Not empty since we listen to a virtual hierarchy.
			return false;
		}

		@Override
		public long getContributorsCount() {
			return 1L;
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return AxisHierarchy.this.getHierarchyInfo();
		}

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getDeepestLevel() {
			return AxisHierarchy.this.levelInfos.size() - 1;
		}

		@Override
		public Properties getProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getDiscriminator() {
			throw new UnsupportedOperationException();
		}

		/**
		 * It has no state, so the same instance is returned instead of a copy.
		 */
		@Override
		public ITransactionalAxisMember clone() {
			return this;
		}

		@Override
		public ITransactionalAxisMember retrieveChild(String name) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IAxisMember toImmutableMember() {
			throw new UnsupportedOperationException();
		}

		/**
		 * All contribution and merge calls are accepted and ignored, so a virtual hierarchy's tree
		 * never gains members.
		 */
		@Override
		public void contributeMember(IHierarchy hierarchy,
				Object[] memberPath,
				long count) throws ContributionException {
			// nothing to do
		}

		@Override
		public void contribute(IHierarchy hierarchy, IParentAxisMember member, Object[] path, boolean incrementCount) {
			// nothing to do
		}

		@Override
		public void contribute(IHierarchy hierarchy, IAxisMember immutableMember, long count) {
			// nothing to do
		}

		@Override
		public void merge(IHierarchy baseHierarchy,
				IHierarchy hierarchyToMerge,
				IParentAxisMember memberToMerge,
				boolean toRemove,
				List<IMember> addedMembers,
				List<IMember> removedMembers) throws MergeException {
			// nothing to do
		}

		@Override
		public void mergeMemberValues(IHierarchy baseHierarchy,
				IHierarchy hierarchyToMerge,
				IParentAxisMember member,
				boolean toRemove) {
			// nothing to do
		}

		@Override
		public void mergeLeafMemberValues(IHierarchy baseHierarchy,
				IHierarchy hierarchyToMerge,
				IParentAxisMember member,
				boolean toRemove) {
			// nothing to do
		}
	}

}
