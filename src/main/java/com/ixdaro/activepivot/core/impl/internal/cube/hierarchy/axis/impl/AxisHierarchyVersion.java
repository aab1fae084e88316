package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Implementation of a epoch version for a
 * {@link com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalHierarchy}.
 *
 * <p> As a direct {@link com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalHierarchy} implementation should not be used
 * in the code base, we only provide access to the interface contract and not to the end
 * implementation.
 */
public class AxisHierarchyVersion extends AAxisHierarchyVersion<AxisHierarchyVersion, IAxisHierarchyBase, IAxisHierarchyTransaction> {

	/** Serial version UID. */
	private static final long serialVersionUID = 50900L;

	/**
	 * Constructor.
	 *
	 * @param base      The base
	 * @param epochId The epoch of the creation of this version
	 */
	public AxisHierarchyVersion(final IAxisHierarchyBase base, final IEpoch epochId) {
		super(base, epochId);
	}

	@Override
	public IInternalHierarchyVersion rewrite(IEpoch newEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// The new version must point at the rewritten base rather than this.base, because
		// emptiness and the default member are read from it.
		final IAxisHierarchyBase newBase = rewriteContext.getRewrittenBase(this.base);
		final AxisHierarchyVersion newVersion =
				new AxisHierarchyVersion(newBase, newEpoch);
		// Emptiness and the default member are computed against the new version's own epoch
		// predicate. The values of this version are not copied.
		newVersion.setEmpty(newBase.isEmpty(newVersion.epochPredicate));
		newVersion.setDefaultMember(newBase.getDefaultMember(newVersion.epochPredicate));
		return newVersion;
	}
}
