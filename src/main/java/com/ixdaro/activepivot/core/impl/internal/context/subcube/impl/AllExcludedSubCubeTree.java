package com.ixdaro.activepivot.core.impl.internal.context.subcube.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A {@link ISubCubeTree} that excludes everything from the context. <code>
 * #getRestrictionDepth()</code> is set to {@link Integer#MAX_VALUE} and every {@link
 * #retrieveAxisMembers} returns an empty {@link Set}.
 *
 */
public class AllExcludedSubCubeTree implements ISubCubeTree {

	/** Serial UID for serialization purpose. */
	private static final long serialVersionUID = 60113L;

	/** The singleton of the class. */
	protected static final AllExcludedSubCubeTree singleton = new AllExcludedSubCubeTree();

	/**
	 * Private so getInstance is the only way to obtain it; the class holds no state, so one shared
	 * instance serves all callers.
	 */
	private AllExcludedSubCubeTree() {
		// nothing
	}

	public static AllExcludedSubCubeTree getInstance() {
		return singleton;
	}

	@Override
	public int getRestrictionDepth() {
		// Maximum depth marks the restriction as applying at every level, matching the empty
		// member sets below.
		return Integer.MAX_VALUE;
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(
			final Object[] memberPath, final IAxisHierarchy hierarchy) {
		return Collections.emptySet();
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(
			final String[] memberPath, final IAxisHierarchy hierarchy) {
		return Collections.emptySet();
	}

	@Override
	public Set<IAxisMember> retrieveAxisMembers(final int maxDepth, IAxisHierarchy hierarchy) {
		return Collections.emptySet();
	}

	@Override
	public boolean canAccessMember(final List<IAxisMember> memberPath) {
		// Every access check denies, whatever path or member is given, including an empty path.
		return false;
	}

	@Override
	public boolean canAccessMember(final IAxisMember member) {
		return false;
	}

	@Override
	public boolean canAccessMemberPath(final List<Object> discriminatorPath) {
		return false;
	}
}
