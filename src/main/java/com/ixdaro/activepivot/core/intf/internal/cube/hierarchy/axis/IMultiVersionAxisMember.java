package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.tech.core.internal.collections.impl.Range;

import java.util.Collection;
import java.util.Iterator;

/**
 * Multi-version extension of an {@link IAxisMember}.
 * <p>Holds information about the epochs when the member has been contributed and removed.
 */
public interface IMultiVersionAxisMember {

	/**
	 * @return the non-transactional version of this member.
	 */
	IAxisMember getUnderlying();

	/**
	 * @return the parent member of this member
	 */
	IMultiVersionAxisMember getParent();

	/**
	 * Number of contributions currently held by this member.
	 */
	long getContributorsCount();

	/**
	 * Checks if the member exists for a given epoch.
	 *
	 * @param contributionEpochId the contribution epoch to check
	 * @return {@code true} if the member exists for the given epoch, {@code false} otherwise
	 */
	boolean exists(long contributionEpochId);

	/**
	 * Checks if the member existed between two contribution epochs.
	 *
	 * @param lowerBound lower bound of the epoch interval to check
	 * @param upperBound upper bound of the epoch interval to check
	 * @return {@code true} if the member has existed in between the two provided epochs,
	 * {@code false} otherwise
	 */
	boolean exists(long lowerBound, long upperBound);

	/**
	 * Child under the given member key.
	 */
	IMultiVersionAxisMember getChild(Object memberKey);

	/**
	 * Use getChildrenIterator or getReverseChildrenIterator instead; this method is planned for
	 * removal.
	 */
	@Deprecated(since = "6.0.5", forRemoval = true)
	Collection<? extends IMultiVersionAxisMember> getChildren();

	/**
	 * @return a {@link Iterator} over the children of this member
	 */
	Iterator<? extends IMultiVersionAxisMember> getChildrenIterator();

	/**
	 * @return a {@link Iterator} over the children of this member in an inverted order
	 */
	Iterator<? extends IMultiVersionAxisMember> getReverseChildrenIterator();

	int getChildrenCount();

	/**
	 * Looks up a child by basic member name as of the given end epoch.
	 */
	IMultiVersionAxisMember retrieveChild(long endEpochId, String basicMemberName);

	/**
	 * A member may be a leaf at one epoch and have children at another, so the answer depends on
	 * the epoch.
	 */
	boolean isLeaf(long epochId);

	/**
	 * Removes the given branches from this member's history; the boolean result reports the
	 * outcome of the discard.
	 */
	boolean discard(Range branchesToRemoveSet);

}
