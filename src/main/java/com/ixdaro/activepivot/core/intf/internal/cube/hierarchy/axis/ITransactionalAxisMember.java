/*
 * Declares an axis member used within transactions. It narrows children, child lookup and clone to
 * its own type, and converts back to a plain axis member.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;

import java.util.Map;

public interface ITransactionalAxisMember extends IParentAxisMember {

	long getContributorsCount();

	int getDeepestLevel();

	@Override
	Map<Object, ? extends ITransactionalAxisMember> getChildren();

	@Override
	ITransactionalAxisMember retrieveChild(String key);

	@Override
	ITransactionalAxisMember clone();

	/**
	 * @return the non-transactional equivalent of this object
	 */
	IAxisMember toImmutableMember();
}
