package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AMultiVersionAnalysisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;

import java.util.List;

/**
 * Same as {@link AxisHierarchy}, except that member contributions go through the multi-version
 * analysis hierarchy.
 */
public class AnalysisAxisHierarchy extends AxisHierarchy {

  /**
   * Keep this fixed so serialized hierarchies stay compatible with this class.
   */
  private static final long serialVersionUID = 60105L;

  /** Base multi-version analysis hierarchy */
  protected final AMultiVersionAnalysisHierarchy mvHierarchy;

  /**
   * Constructor.
   *
   * @param hierarchyInfo the hierarchy info
   * @param analysisLevels the levels of the hierarchy
   * @param mvHierarchy the base multi-version analysis hierarchy
   */
  public AnalysisAxisHierarchy(
          final IHierarchyInfo hierarchyInfo,
          final List<ILevelInfo> analysisLevels,
          final AMultiVersionAnalysisHierarchy mvHierarchy) {
    super(hierarchyInfo, analysisLevels);
    // All member contributions from this hierarchy are routed through this object, which calls
    // back doContributeMember.
    this.mvHierarchy = mvHierarchy;
  }

  /**
   * Goes through the multi-version hierarchy rather than inserting directly, so the insertion can
   * be recorded there before reaching the parent class.
   */
  @Override
  public void contributeMember(Object[] path, long weight) throws ContributionException {
    // Contribute through the mv hierarchy
    this.mvHierarchy.contributeIntrospectedMember(this, path, weight);
  }

  /**
   * This method actually inserts the member, incrementing weight and counter. Warning :
   * this method shouldn't be used outside this class/the augmented info.
   *
   * @param path the path in dictionary
   * @param weight the weight of the member count
   * @throws ContributionException in case of error during the contribution
   */
  public final void doContributeMember(final Object[] path, final long weight)
      throws ContributionException {
    // Bypasses the override above; calling contributeMember here instead would loop back into the
    // multi-version hierarchy.
    super.contributeMember(path, weight);
  }
}
