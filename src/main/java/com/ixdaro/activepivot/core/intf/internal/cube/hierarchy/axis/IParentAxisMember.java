package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;

import java.util.List;
import java.util.Map;

/**
 * Axis member that owns its children, keyed by member key, and takes contributions and merges.
 */
public interface IParentAxisMember extends IAxisMember {

	/**
	 * Value that represents an empty member.
	 */
	String EMPTY = "EMPTY";

	/**
	 * Narrowed so walking up the tree keeps parent-member operations available.
	 */
	@Override
	IParentAxisMember getParent();

	Map<Object, ? extends IParentAxisMember> getChildren();

	IParentAxisMember retrieveChild(String memberKey);

	/**
	 * Clears this member; isEmpty reports whether it is empty.
	 */
	void clear();

	boolean isEmpty();

	boolean isLeaf();

	/**
	 * Contributes the member at the given path below this one for the given contributor; fails
	 * with ContributionException.
	 */
	void contributeMember(IHierarchy hierarchy, Object[] path, long contributorId)
			throws ContributionException;

	/**
	 * Contributes a member.
	 *
	 * @param hierarchy  the hierarchy the member belongs to.
	 * @param root       member to contribute
	 * @param copy       path of the member in case it doesn't exist yet in the hierarchy
	 * @param forceEmpty whether to contribute all levels as empty members
	 */
	void contribute(
			IHierarchy hierarchy,
			IParentAxisMember root,
			Object[] copy,
			boolean forceEmpty);

	/**
	 * Contributes a member.
	 *
	 * @param hierarchy   the hierarchy the member belongs to.
	 * @param copyOfPath  path of the member present or not in the hierarchy
	 * @param contributor id of the contributor
	 */
	void contribute(IHierarchy hierarchy, IAxisMember copyOfPath, long contributor);

	/**
	 * Merges the added and removed hierarchies into this member.
	 *
	 * @param addedHierarchy       the hierarchy containing the contributors to add
	 * @param removedHierarchy     the hierarchy containing the contributors to remove
	 * @param parent               the parent member
	 * @param areChildrenEmpty     whether the children are empty members
	 * @param impactedMembers      the impacted members
	 * @param impactedEmptyMembers the impacted empty members
	 */
	void merge(
			IHierarchy addedHierarchy,
			IHierarchy removedHierarchy,
			IParentAxisMember parent,
			boolean areChildrenEmpty,
			List<IMember> impactedMembers,
			List<IMember> impactedEmptyMembers) throws MergeException;

	/**
	 * Merges only this member's own values from the added and removed hierarchies; compare with
	 * merge, which also fills the lists of impacted members.
	 */
	void mergeMemberValues(
			IHierarchy addedHierarchy,
			IHierarchy removedHierarchy,
			IParentAxisMember parent,
			boolean areChildrenEmpty);

	/**
	 * Leaf counterpart of mergeMemberValues, taking the same inputs.
	 */
	void mergeLeafMemberValues(
			IHierarchy addedHierarchy,
			IHierarchy removedHierarchy,
			IParentAxisMember parent,
			boolean areChildrenEmpty);

	/**
	 * Narrowed so a clone can still be used as a parent axis member.
	 */
	@Override
	IParentAxisMember clone();
}
