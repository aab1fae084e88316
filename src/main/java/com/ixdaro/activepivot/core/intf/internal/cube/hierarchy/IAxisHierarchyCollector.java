package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;

import java.util.List;

/**
 * Special Axis version of a {@link IHierarchyCollector}.
 *
 */
public interface IAxisHierarchyCollector extends IHierarchyCollector, IInternalAxisHierarchy {

	/**
	 * Narrowed so that retrieved members can be walked through their children as parent axis
	 * members.
	 */
	@Override
	List<? extends IParentAxisMember> retrieveMembers(int level);

	@Override
	List<? extends IParentAxisMember> retrieveMembers(Object[] path);

	@Override
	List<? extends IParentAxisMember> retrieveMembers(String[] path);

	/**
	 * Returns a collector of the same axis kind holding only the given members, so axis-specific
	 * calls stay available on the result.
	 */
	@Override
	IAxisHierarchyCollector cloneWithMembers(List<? extends IMember> retrievedMembers);

	/**
	 * Contributes the provided members to the current hierarchy.
	 *
	 * @param retrieveIntermediateLevels whether the retrieved members should also include the
	 *                                   intermediate levels
	 * @param members                    the members to contribute
	 */
	// IDEA : PERF : change signature to require List<IParentAxisMember> ?
	void contributeMembers(boolean retrieveIntermediateLevels,
			List<? extends IAxisMember> members);

	/**
	 * Contributes one member and records the contributor id against it.
	 */
	void contributeMember(IAxisMember member, long contributor);

}
