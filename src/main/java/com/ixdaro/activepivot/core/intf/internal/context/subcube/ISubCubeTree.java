package com.ixdaro.activepivot.core.intf.internal.context.subcube;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Leaves a cube filter contains
 *
 */
public interface ISubCubeTree extends Serializable {

	/**
	 * Get the maximum depth of restriction in the tree.
	 *
	 * @return the restriction depth of the tree
	 */
	int getRestrictionDepth();

	/**
	 * Retrieve the axis members in corresponding to members' path in the restrictions.
	 *
	 * For instance: for <code>calendar=[01/01/2018,31/12/2018]</code> and <code>day=31/12/2018</code> in user restrictions,
	 * request <code>day</code> axis members with <code>calendar</code> path will return <code>[31/12/2018]</code>.
	 *
	 * @param path              the path of the axis members to retrieve
	 * @param correspondingAxis the axis of the axis members to retrieve
	 * @return the corresponding set of {@link IAxisMember}
	 */
	Set<IAxisMember> retrieveAxisMembers(Object[] path, IAxisHierarchy correspondingAxis);

	/**
	 * Retrieve the axis members in corresponding to members' path in the restrictions.
	 *
	 * For instance: for <code>calendar=[01/01/2018,31/12/2018]</code> and <code>day=31/12/2018</code> in user restrictions,
	 * request <code>day</code> axis members with <code>calendar</code> path will return <code>[31/12/2018]</code>.
	 *
	 * @param path              the path of the axis members to retrieve
	 * @param correspondingAxis the axis of the axis members to retrieve
	 * @return the corresponding set of {@link IAxisMember}
	 */
	Set<IAxisMember> retrieveAxisMembers(String[] path, IAxisHierarchy correspondingAxis);

	/**
	 * Retrieve the axis members in a dimension by its index.
	 *
	 *
	 * @param dimensionIndex    the dimension in which to search
	 * @param correspondingAxis the axis of the axis members to retrieve
	 * @return the corresponding set of {@link IAxisMember}
	 */
	Set<IAxisMember> retrieveAxisMembers(int dimensionIndex, IAxisHierarchy correspondingAxis);

	/**
	 * Returns whether the path represented by the member list is accessible.
	 *
	 * @param members list containing members
	 * @return <code>true</code> if at least one member of the path can be accessed, <code>false</code> else
	 */
	boolean canAccessMember(List<IAxisMember> members);

	/**
	 * Returns whether the path represented by the member is accessible.
	 *
	 * @param axisMember the member
	 * @return <code>true</code> if at least one member of the path can be accessed, <code>false</code> else
	 */
	boolean canAccessMember(IAxisMember axisMember);

	/**
	 * Returns whether the path represented by the member list is accessible.
	 *
	 * @param pathPrototype list containing the path
	 * @return <code>true</code> if at least one member of the path can be accessed, <code>false</code> else
	 */
	boolean canAccessMemberPath(List<Object> pathPrototype);

}
