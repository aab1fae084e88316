package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AAxisHierarchyVersion;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AnalysisHierarchyBase;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Implementation of a version of hierarchy dedicated to analysis mode.
 */
public final class AnalysisAxisHierarchyVersion extends AAxisHierarchyVersion<AnalysisAxisHierarchyVersion, AnalysisHierarchyBase, IAxisHierarchyTransaction> {

  /**
   * Keep this fixed so serialized versions stay compatible with this class.
   */
  private static final long serialVersionUID = 60113L;

  /**
   * Constructor.
   *
   * @param base
   *          Hierarchy on which the version is applied
   * @param epoch
   *          Epoch of the version
   */
  public AnalysisAxisHierarchyVersion(AnalysisHierarchyBase base, IEpoch epoch) {
    super(base, epoch);
  }

  /**
   * Builds a version on the rewritten base, then recomputes the state that depends on the new
   * epoch.
   */
  @Override
  public IInternalHierarchyVersion rewrite(IEpoch newEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    AnalysisHierarchyBase newBase = rewriteContext.getRewrittenBase(this.base);
    // Create the new version
    AnalysisAxisHierarchyVersion newVersion = new AnalysisAxisHierarchyVersion(newBase, newEpoch);
    // Emptiness and default member are read through the new version's epoch predicate, so they
    // must come after the version is constructed.
    newVersion.setEmpty(newBase.isEmpty(newVersion.epochPredicate));
    newVersion.setDefaultMember(newBase.getDefaultMember(newVersion.epochPredicate));
    return newVersion;
  }
}
