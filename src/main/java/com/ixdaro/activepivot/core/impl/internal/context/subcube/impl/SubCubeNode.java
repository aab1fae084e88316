package com.ixdaro.activepivot.core.impl.internal.context.subcube.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Node of the {@link SubCubeTree}. Composite pattern.
 *
 */
public class SubCubeNode implements Serializable {

	private static final long serialVersionUID = -3287283629284257936L;

	/**
	 * children of this node, keyed by member name or by condition
	 */
	@Getter
    protected final Map<Object, SubCubeNode> children = new HashMap<Object, SubCubeNode>();

	/**
	 * conditional part of node map
	 */
	@Getter
    private final List<ICondition> conditions = new ArrayList<ICondition>();

	/**
	 * Maximum restriction depth reached in the tree, boxed in an array so that
	 * it is shared by all the nodes of the same tree.
	 */
	protected final int[] restrictionMaximumDepth;

	/**
	 * Constructor
	 */
	public SubCubeNode() {
		// A fresh box per root constructor, so every tree built from this root shares one depth
		// counter while separate trees keep their own.
		this(new int[1]);
	}

	/**
	 * Constructor
	 * @param restrictionMaximumDepth the maximum depth of restriction (this is a box on int instead of plain value
	 *                                to be shared between all nodes of the tree)
	 */
	public SubCubeNode(int[] restrictionMaximumDepth) {
		super();
		this.restrictionMaximumDepth = restrictionMaximumDepth;
	}

	/**
	 * Adds conditions
	 *
	 * @param depth
	 * @param conditionPath
	 */
	public void addConditions(final int depth, final List<?> conditionPath) {
		// keep track of the deepest restriction added to the tree
		if (depth > this.restrictionMaximumDepth[0]) {
			// The box is shared by every node created below, so the maximum is recorded for the
			// whole tree, not just this node. Example: paths of length 1 and 3 leave the counter
			// at 2, the depth of the last element.
			this.restrictionMaximumDepth[0] = depth;
		}
		// The depth must be a valid index into the path; an empty path throws here, since the
		// recursion only continues while elements remain.
		final Object qualifier = conditionPath.get(depth);
		SubCubeNode child = this.children.get(qualifier);
		// A qualifier seen before reuses its child, so adding the same path twice creates no
		// duplicate node and no duplicate entry in the conditions list.
		if (child == null) {
			// A null qualifier is kept as a condition; wherever the conditions are evaluated, a
			// null condition matches every discriminator.
			if (qualifier == null || qualifier instanceof ICondition) {
				this.conditions.add((ICondition) qualifier);
			} else if (!(qualifier instanceof String)) {
				throw new UnsupportedOperationException(
						"Only qualifiers of type "
								+ ICondition.class.getName()
								+ " or String are allowed. Current qualifier: "
								+ qualifier + " is of type "
								+ qualifier.getClass().getName());
			}
			// Children get the same depth box so that any insertion at any level updates the one
			// counter shared by the tree.
			child = new SubCubeNode(this.restrictionMaximumDepth);
			this.children.put(qualifier, child);
		}
		// The recursion stops once the last element of the path has become a child, so that last
		// child stays a leaf with no children.
		if (conditionPath.size() > depth + 1) {
			child.addConditions(depth + 1, conditionPath);
		}
	}

	/**
	 * Returns value of {@link #restrictionMaximumDepth}[0]
	 * @return restrictionMaximumDepth[0]
	 */
	public int getRestrictionMaximumDepth() {
		return this.restrictionMaximumDepth[0];
	}

	/**
	 * Retrieves all the members starting at the current member meeting the conditions defined
	 * by the query path and putting them into the foundMembers {@link Set}.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param objectPath
	 *            specific-hierarchy restriction on the members on the iterator
	 * @param currentMember
	 *            current member
	 * @param foundMembers
	 *            set of all found {@link IAxisMember}s
	 */
	public void retrieveAxisMembers(final IAxisHierarchy hierarchy,
			final Object[] objectPath, final IAxisMember currentMember,
			final Set<IAxisMember> foundMembers) {
		final int depth = currentMember.getDepth();
		// The root member has depth -1, so a path of length n yields members at depth n-1.
		// Example: a path of length 2 stops on members at depth 1.
		if (depth + 1 == objectPath.length) {
			foundMembers.add(currentMember);
			return;
		}
		final Object discriminator = objectPath[depth + 1];
		// A null entry in the path means no restriction at this level, so every child is visited.
		if (discriminator == null) {
			final Iterator<? extends IAxisMember> childrenIt = hierarchy.getChildrenIterator(currentMember);
			while (childrenIt.hasNext()) {
				doRetrieveAxisMembers(hierarchy, objectPath, childrenIt.next(), foundMembers);
			}
		} else if (discriminator instanceof Collection<?>) {
			final Collection<?> discriminators = (Collection<?>) discriminator;
			for (final Object curDiscriminator : discriminators) {
				final IAxisMember childMember = hierarchy.getChild(currentMember, curDiscriminator);
				// Unknown discriminators in a collection are skipped so the other values of the
				// collection are still looked up.
				if (childMember == null) {
					continue;
				}
				doRetrieveAxisMembers(hierarchy, objectPath, childMember, foundMembers);
			}
		} else {
			final IAxisMember childMember = hierarchy.getChild(currentMember, discriminator);
			if (childMember == null) {
				return;
			}
			doRetrieveAxisMembers(hierarchy, objectPath, childMember, foundMembers);
		}
	}

	/**
	 * Retrieves all the members starting at the current member meeting the conditions defined
	 * by the {@code memberPath} and putting them into the {@code foundMembers} set.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param memberPath
	 *            hierarchy restriction on the members to return
	 * @param currentMember
	 *            current member
	 * @param foundMembers
	 *            set of all found {@link IAxisMember}s
	 */
	public void retrieveAxisMembers(final IAxisHierarchy hierarchy,
			final String[] memberPath, final IAxisMember currentMember,
			final Set<IAxisMember> foundMembers) {
		final int depth = currentMember.getDepth();
		// Same stop rule as the object path version: members at depth length-1 are collected.
		if (depth + 1 == memberPath.length) {
			foundMembers.add(currentMember);
			return;
		}
		final String discriminatorAsStr = memberPath[depth + 1];
		if (discriminatorAsStr == null) {
			// all children should be returned
			final Iterator<? extends IAxisMember> childIt = hierarchy.getChildrenIterator(currentMember);
			while (childIt.hasNext()) {
				doRetrieveAxisMembers(hierarchy, memberPath, childIt.next(), foundMembers);
			}
		} else {
			// Strings are resolved through retrieveChild rather than getChild, so the path entry
			// is matched as text.
			final IAxisMember childMember = hierarchy.retrieveChild(currentMember, discriminatorAsStr);
			if (childMember == null) {
				return;
			}
			doRetrieveAxisMembers(hierarchy, memberPath, childMember, foundMembers);
		}
	}

	/**
	 * Retrieves all the members starting at the current member with a depth lower or equal to maxDepth, meeting the conditions defined
	 * by this node and putting them into the {@code foundMembers} set.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param maxDepth
	 *            max depth of children to add to foundMembers
	 * @param currentMember
	 *            current member
	 * @param foundMembers
	 *            set of all found {@link IAxisMember}s
	 */
	public void retrieveAxisMembers(final IAxisHierarchy hierarchy, final int maxDepth,
				final IAxisMember currentMember, final Set<IAxisMember> foundMembers) {
		final int depth = currentMember.getDepth();
		// A node with children still restricts deeper levels, so traversal continues until a
		// leaf node or maxDepth is reached; there the member itself is collected.
		if (depth < maxDepth && !children.isEmpty()) {
			// descend into the children
			final Iterator<? extends IAxisMember> childIt = hierarchy.getChildrenIterator(currentMember);
			while (childIt.hasNext()) {
				doRetrieveAxisMembers(hierarchy, maxDepth, childIt.next(), foundMembers);
			}
		} else {
			foundMembers.add(currentMember);
		}
	}

	/**
	 * Retrieves all the authorized members starting at the current member child meeting the conditions defined
	 * by the {@code objectPath} contained or linked to this node. Called by {@link #retrieveAxisMembers(IAxisHierarchy, Object[], IAxisMember, Set)}
	 * recursively.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param objectPath
	 *            Object restriction on the members on the iterator
	 * @param childMember
	 *            current child of currentMember meeting memberPath criterion
	 * @param foundMembers
	 *            set of all found {@link IAxisMember}s
	 */
	protected void doRetrieveAxisMembers(final IAxisHierarchy hierarchy,
			final Object[] objectPath, final IAxisMember childMember,
			final Set<IAxisMember> foundMembers) {
		// With no children there is nothing left to filter, so the remaining path is walked with
		// this node's own unrestricted traversal.
		if (this.children.isEmpty()) { // shared leaf with other tree
			retrieveAxisMembers(hierarchy, objectPath, childMember, foundMembers);
		} else {
			final Object discriminator = childMember.getDiscriminator();

			// we iterate on perfect match first
			final SubCubeNode node = this.children.get(childMember.getName());
			if (node != null){
				node.retrieveAxisMembers(hierarchy, objectPath, childMember, foundMembers);
			}
			//  then on the conditions
			for (final ICondition condition : this.conditions) {
				// This assumes every entry of conditions has a child under the same key, which
				// addConditions guarantees by adding both together.
				if (condition != null && !condition.evaluate(discriminator)) {
					continue;
				}
				this.children.get(condition).retrieveAxisMembers(hierarchy, objectPath, childMember, foundMembers);
			}
		}
	}

	/**
	 * Retrieves all the authorized members starting at the current member child meeting the conditions defined
	 * by the {@code memberPath} contained or linked to this node. Called by {@link #retrieveAxisMembers(IAxisHierarchy, String[], IAxisMember, Set)}
	 * recursively.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param memberPath
	 *            hierarchy restriction on the members to return
	 * @param childMember
	 *            current child of currentMember meeting memberPath criterion
	 * @param foundMembers
	 *            set of all authorized members
	 */
	protected void doRetrieveAxisMembers(final IAxisHierarchy hierarchy,
			final String[] memberPath, final IAxisMember childMember,
			final Set<IAxisMember> foundMembers) {
		if (this.children.isEmpty()) { // shared leaf with other tree
			retrieveAxisMembers(hierarchy, memberPath, childMember, foundMembers);
		} else {
			final Object discriminator = childMember.getDiscriminator();

			// we iterate on perfect match first
			final SubCubeNode node = this.children.get(childMember.getName());
			if (node != null){
				node.retrieveAxisMembers(hierarchy, memberPath, childMember, foundMembers);
			}
			//  then on the conditions
			for (final ICondition condition : this.conditions) {
				if (condition != null && !condition.evaluate(discriminator)) {
					continue;
				}
				this.children.get(condition).retrieveAxisMembers(hierarchy, memberPath, childMember, foundMembers);
			}
		}
	}


	/**
	 * Retrieves all the authorized members starting at the current member child meeting the conditions
	 * contained or linked to this node. Called by {@link #retrieveAxisMembers(IAxisHierarchy, int, IAxisMember, Set)}
	 * recursively.
	 *
	 * @param hierarchy
	 *            {@link IAxisHierarchy} in which the members are looked for
	 * @param maxDepth
	 *            max depth of children to add to foundMembers
	 * @param childMember
	 *            current child of currentMember
	 * @param foundMembers
	 *            set of hierarchy members
	 */
	protected void doRetrieveAxisMembers(final IAxisHierarchy hierarchy,
				final int maxDepth, final IAxisMember childMember,
				final Set<IAxisMember> foundMembers) {
		if (this.children.isEmpty()) { // shared leaf with other tree
			// At a leaf the member's own depth is passed as the limit, so the member itself is
			// collected instead of its descendants.
			retrieveAxisMembers(hierarchy, childMember.getDepth(), childMember, foundMembers);
		} else {
			final Object discriminator = childMember.getDiscriminator();

			// we iterate on perfect match first
			final SubCubeNode node = this.children.get(childMember.getName());
			if (node != null){
				node.retrieveAxisMembers(hierarchy, maxDepth, childMember, foundMembers);
			}
			//  then on the conditions
			for (final ICondition condition : this.conditions) {
				if (condition != null && !condition.evaluate(discriminator)) {
					continue;
				}
				this.children.get(condition).retrieveAxisMembers(hierarchy, maxDepth, childMember, foundMembers);
			}
		}
	}

    /**
     * Returns a {@link SubCubeTree.LocationState} telling if the location given by the {@link List} of members
     * hierarchy at the beginning is restricted. Called by {@link SubCubeTree#canAccessLocation(List)}.
     *
     * @param depth current depth of member being evaluated
	 * @param memberPath all the members restricting the wanted location
	 * @return the state of the location
     */
	public SubCubeTree.LocationState canAccessLocation(final int depth, final List<Object> memberPath) {
        // A null or empty path asks about the hierarchy aggregate: fully allowed only if no
        // restriction exists below this node.
        if (memberPath == null || memberPath.isEmpty()) {
            if (this.children.isEmpty()) {
                // leaf of the tree: whole hierarchy aggregate is allowed
                return SubCubeTree.LocationState.FULL_ACCESS;
            } else {
                return SubCubeTree.LocationState.CHILDREN_LIMITED_ACCESS;
            }
        }
        if (children.isEmpty()) {
            // leaf of the tree: whole hierarchy aggregate is allowed
            return SubCubeTree.LocationState.FULL_ACCESS;
        }
        if (memberPath.size() > depth) {
            final Object coordinate = memberPath.get(depth);
            // we do not know yet... we presume not until we know.
			SubCubeTree.LocationState state = SubCubeTree.LocationState.NO_ACCESS;
            if (coordinate == null) {
				for (final SubCubeNode child : this.children.values()) {
					state = SubCubeTree.LocationState.leastRestricting(child.canAccessLocation(depth + 1, memberPath), state);
					// FULL_ACCESS cannot be improved, so the scan stops early.
					if (state == SubCubeTree.LocationState.FULL_ACCESS) {
						return state;
                    }
                }
            } else if (coordinate instanceof Collection) {
				@SuppressWarnings("unchecked")
				final Collection<Object> range = (Collection<Object>) coordinate;
				for (final Object discriminator : range) {
					state = SubCubeTree.LocationState.leastRestricting(state, checkAccessForDiscriminator(discriminator, depth, memberPath));
					if (state == SubCubeTree.LocationState.FULL_ACCESS) {
						return state;
                    }
                }
            } else {
				state = SubCubeTree.LocationState.leastRestricting(state, checkAccessForDiscriminator(coordinate, depth, memberPath));
                return state;
            }
            // least restricting state found among the candidates
            return state;
		} else {
			// in case we are descending a second or third hierarchy to complete citySplitting
			// the member might be further down than the location of the variable being restricted
			// so we presume the restriction does not target this hierarchy but its children
			return SubCubeTree.LocationState.CHILDREN_LIMITED_ACCESS;
        }
    }

	/**
	 * Performs access check for depth level nodes with discriminator
	 *
	 * @param discriminator
	 * @param depth
	 * @param memberPath
	 * @return state of the location
	 */
	private SubCubeTree.LocationState checkAccessForDiscriminator(final Object discriminator, final int depth, final List<Object> memberPath) {
		// we iterate on perfect match first
		SubCubeTree.LocationState state = SubCubeTree.LocationState.NO_ACCESS;
		// Children are keyed by member name as a string, so the coordinate is looked up through
		// toString; a null element of a collection would throw here.
		final SubCubeNode node = this.children.get(discriminator.toString());
		if (node != null){
			state = node.canAccessLocation(depth + 1, memberPath);
		}
		// then on the conditions
		for (final ICondition condition : this.conditions) {
			// Checked before each condition so later conditions are skipped once full access is
			// granted.
			if (state == SubCubeTree.LocationState.FULL_ACCESS) {
				break;
			}
			if (condition != null && !condition.evaluate(discriminator)) {
				continue;
			}
			SubCubeTree.LocationState curState = this.children.get(condition).canAccessLocation(depth + 1, memberPath);
			state = SubCubeTree.LocationState.leastRestricting(curState, state);
		}
		return state;
	}
    /**
     * Checks for a location if the access is allowed by the node. Called by {@link SubCubeTree#canAccessMember(List)}.
     *
     * @param depth current depth of member being evaluated
	 * @param memberPath all the members restricting the wanted location
     * @return true if the member can be reached, false if the member is restricted
     */
	public boolean canAccessMember(final int depth, final List<IAxisMember> memberPath) {
		// A path shorter than the tree is accepted: restrictions deeper than the given members are
		// not checked.
		if (memberPath.size() <= depth || this.children.isEmpty()) {
            // leaf of the tree: member is allowed
			return true;
		}
		final IAxisMember m = memberPath.get(depth);
		final Object discriminator = m.getDiscriminator();
		final SubCubeNode node = this.children.get(m.getName());
		// The name branch is tried first and the conditions only if it does not grant access;
		// access is granted as soon as one branch does.
		if (node != null && node.canAccessMember(depth + 1, memberPath)) {
			return true;
		}
		for (final ICondition condition : this.conditions) {
			if (condition != null && !condition.evaluate(discriminator)) {
				continue;
			}
			if (this.children.get(condition).canAccessMember(depth + 1, memberPath)) {
				return true;
			}
		}
		// no matching child grants access
        return false;
    }

	/**
	 * Checks if the access is allowed by the SubCubeNode.
	 *
	 * @param member the member to check the restriction for
	 * @return true if the <code>member</code> can be reached, false if the <code>member</code> is restricted
	 */
	public boolean canAccessMember(final IAxisMember member) {
		return canAccessMember(0, member);
	}

	/**
	 * Helper for the canAccessMember above. Goes up the member parents while increasing the depth
	 *
	 * @param depth
	 * @param member
	 * @return state of the traversal
	 */
	private boolean canAccessMember(final int depth, final IAxisMember member) {
		// Here depth counts ancestors from the top; once it passes the member's depth every
		// ancestor has been checked, and the member is allowed.
		if (member.getDepth() < depth || this.children.isEmpty()) {
			// leaf of the tree: member is allowed
			return true;
		}
		// The ancestor at this depth is compared with the tree level at this depth, walking from
		// the top of the hierarchy down to the member.
		final IAxisMember m = AxisMember.getAncestorAtDepth(member, depth);
		final Object discriminator = m.getDiscriminator();
		final SubCubeNode node = this.children.get(m.getName());
		if (node != null && node.canAccessMember(depth + 1, member)) {
			return true;
		}
		for (final ICondition condition : this.conditions) {
			if (condition != null && !condition.evaluate(discriminator)) {
				continue;
			}
			if (this.children.get(condition).canAccessMember(depth + 1, member)) {
				return true;
			}
		}
		// no matching child grants access
		return false;
	}

	/**
	 * <p>
	 * Class able to calculate intersection between several {@link SubCubeNode}s from different {@link SubCubeTree}s.
	 *
	 * <p>
	 * The {@link #cursors} hold, for each depth, the {@link SubCubeNode} reached in each tree, to minimize the creation
	 * of arrays. E.g. if the intersection of 3 trees is retrieved:
	 * * {@link #cursors}[0] contains the {@link SubCubeNode}s reached from the 3 tree roots at depth 0
	 * * {@link #cursors}[1] contains the {@link SubCubeNode}s reached from {@link #cursors}[0] at depth 1
	 */
	public static class SubCubeNodeIntersection {
		/** hierarchy from which the members are retrieved */
		protected final IAxisHierarchy hierarchy;
		/** max depth */
		protected final int maxDepth;
		/** number of parallel trees */
		protected final int nbTrees;
		/** the result of the intersection of the SubCubeNodes Trees */
		@Getter
		protected Set<IAxisMember> leaves = new HashSet<IAxisMember>();

		// state variables
		/** depth to nodes cursors access stack */
		protected final SubCubeNode[][] cursors;
		/** For each depth, the number of children of the cursors reached at that depth.
		 * If 0, the members of that depth are leaves of the intersection. */
		protected final int[] nextChildrenCnt;

		/**
		 * Constructor of {@link SubCubeNodeIntersection}
		 * @param hierarchy hierarchy from which the members are retrieved
		 * @param maxDepth max depth of the retrieved members
		 * @param treeRoots SubCubeNodes as a {@link Collection} to be iterated
		 * @param rootMember root of the hierarchy
		 */
		public SubCubeNodeIntersection(final IAxisHierarchy hierarchy,
				final int maxDepth,
				final Collection<SubCubeNode> treeRoots,
				final IAxisMember rootMember) {
			this.hierarchy = hierarchy;
			this.maxDepth = maxDepth;
			this.nbTrees = treeRoots.size();
			// One slot per depth 0..maxDepth; a negative maxDepth makes these arrays fail to
			// allocate.
			this.cursors = new SubCubeNode[maxDepth + 1][];
			this.nextChildrenCnt = new int[maxDepth + 1];

			// compute the actual intersection
			final SubCubeNode[] initCursor = treeRoots.toArray(new SubCubeNode[nbTrees]);

			nextChildren(initCursor, rootMember);
		}

		/** Retrieves the next cursor from the set of cursors and instantiate it if needed
		 * @param depth depth of the cursor to retrieve
		 * @return the next available cursor at depth <code>depth</code>
		 */
		SubCubeNode[] getCursor(final int depth) {
			if (this.cursors[depth] == null) {
				// Arrays are created lazily and reused for every member at that depth, which is
				// safe because a cursor is consumed by the recursion before siblings overwrite it.
				this.cursors[depth] = new SubCubeNode[nbTrees];
			}
			return this.cursors[depth];
		}

		/**
		 * Iterates recursively on the children structure
		 * @param cursor
		 * @param currentMember
		 */
		void nextChildren(final SubCubeNode[] cursor, final IAxisMember currentMember) {
			final int depth = currentMember.getDepth();
			// The root (depth -1) is never a leaf. A member becomes a leaf at maxDepth, or earlier
			// when none of the nodes reached at its depth has children, meaning no tree restricts
			// further.
			if (depth >= 0 && (depth < this.maxDepth && nextChildrenCnt[depth] == 0 || depth == maxDepth)) {
				leaves.add(currentMember);
				return;
			}

			final SubCubeNode[] nextCursor = this.getCursor(currentMember.getDepth() + 1);
			// The counter for the next depth is reset before its children are tried, since it is
			// accumulated by moveCursor while exploring them.
			nextChildrenCnt[currentMember.getDepth() + 1] = 0;
			final Iterator<? extends IAxisMember> childrenIt = hierarchy.getChildrenIterator(currentMember);
			while (childrenIt.hasNext()) {
				moveCursor(cursor, nextCursor, childrenIt.next(), 0);
			}
		}

		/**
		 * Move the cursor into the subCubeNode tree hierarchy. Then it call {@link #nextChildren(SubCubeNode[], IAxisMember)}
		 * @param parentCursor cursor at the parent depth, the cursor being updated is one level deeper than this one
		 * @param cursor cursor at the current depth, the cursor is not used at this point, only {@link #nextChildren(SubCubeNode[], IAxisMember)} will use it.
		 * @param currentMember hierarchy member currently checked
		 * @param treeIndex index of the SubCubeNode/SubCubeTree for which the cursor is updated
		 */
		void moveCursor(final SubCubeNode[] parentCursor, final SubCubeNode[] cursor,
				final IAxisMember currentMember,
				final int treeIndex) {
			// Trees are handled one after another; every combination of matching nodes across the
			// trees is explored before descending.
			if (treeIndex < nbTrees) {
				// if not last, get next tree Cursor
				final Object discriminator = currentMember.getDiscriminator();
				final int depth = currentMember.getDepth();
				// We retrieve the parent's subcube node member used depending on the treeIndex
				final SubCubeNode current = parentCursor[treeIndex];

				if (current == null || current.children.isEmpty()) { // shared leaf with other tree
					// no restricting node for this tree below this point
					cursor[treeIndex] = null;
					// move to the next tree at currentMember, in place (keep the same cursor)
					moveCursor(parentCursor, cursor, currentMember, treeIndex + 1);
				} else {

					// first perfect match
					final SubCubeNode node = current.children.get(currentMember.getName());
					if (node != null){
						//keep the current SubCubeNode in the placeholder
						cursor[treeIndex] = node;
						final int childCnt = node.children.size();
						// The count is added for the duration of the nested call and subtracted
						// afterwards, so it always reflects only the nodes currently chosen in the
						// cursor.
						nextChildrenCnt[depth] += childCnt;
						// move to the next tree at currentMember
						moveCursor(parentCursor, cursor, currentMember, treeIndex + 1);
						nextChildrenCnt[depth] -= childCnt;
					}
					// then with every condition
					for (int i = 0, len = current.conditions.size(); i < len; i++) {
						final ICondition condition = current.conditions.get(i);
						if (condition == null || condition.evaluate(discriminator)) {
							//keep the current SubCubeNode in the placeholder
							cursor[treeIndex] = current.children.get(condition);
							// This assumes each condition has a child under the same key, as
							// addConditions guarantees.
							final int childCnt = cursor[treeIndex].children.size();
							nextChildrenCnt[depth] += childCnt;
							 // move to the next tree at currentMember
							moveCursor(parentCursor, cursor, currentMember, treeIndex + 1);
							nextChildrenCnt[depth] -= childCnt;
						}
					}
				}
			} else {
				// iterate through the current member children
				nextChildren(cursor, currentMember);
			}
		}

	}

	@Override
	public String toString() {
		return "SubCubeNode [conditions=" + this.conditions + ", children=" + this.children + "]";
	}

}
