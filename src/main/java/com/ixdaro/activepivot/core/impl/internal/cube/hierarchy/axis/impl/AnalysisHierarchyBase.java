package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IAlternateMappingFeeder;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AnalysisAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implementation of an AnalysisHierarchy lower layer.
 *
 */
public final class AnalysisHierarchyBase extends AxisHierarchyBase {

  /** The multi-version analysis hierarchy handling this base */
  private AMultiVersionAnalysisHierarchy mvHierarchy;

  /**
   * Constructs a new AnalysisHierarchy over the given {@link IAnalysisHierarchyInfo} and the given
   * {@link #levelDictionaries}.
   *
   * @param hierarchyInfo The hierarchy information
   * @param levelInfo The levelInfos of the hierarchy
   * @param levelDictionaries The level dictionaries
   */
  public AnalysisHierarchyBase(
      final IAnalysisHierarchyInfo hierarchyInfo,
      List<ILevelInfo> levelInfo,
      IWritableDictionary<Object>[] levelDictionaries) {
    super(hierarchyInfo, levelInfo, levelDictionaries);
  }

  /**
   * Constructor used to spawn copies with new parameters.
   */
  public AnalysisHierarchyBase(
      IHierarchyInfo hierarchyInfo,
      List<ILevelInfo> levelInfo,
      int[] mdxLeafMemberCount,
      AtomicReferenceArray<IRange[]> hasMdxLeafMember,
      IWritableDictionary<Object>[] levelDictionaries,
      MultiVersionRootAxisMember rootAxisMember,
      boolean hasAutoContribution,
      String autoContributeStrategy,
      AMultiVersionAnalysisHierarchy multiVersionAnalysisHierarchy,
      AxisMemberIndex axisMemberIndexer,
      boolean isAlternate,
      IAlternateMappingFeeder alternateMappingFeeder) {
    super(
        hierarchyInfo,
        levelInfo,
        mdxLeafMemberCount,
        hasMdxLeafMember,
        levelDictionaries,
        rootAxisMember,
        hasAutoContribution,
        autoContributeStrategy,
        axisMemberIndexer,
        isAlternate,
        alternateMappingFeeder);
    this.mvHierarchy = multiVersionAnalysisHierarchy;
  }

  /**
   * Set after construction because the multi-version hierarchy and its base refer to each other
   * and cannot both be created first.
   */
  public void setMvHierarchy(AMultiVersionAnalysisHierarchy mvHierarchy) {
    this.mvHierarchy = mvHierarchy;
  }

  /** {@inheritDoc} */
  @Override
  public IAnalysisHierarchyInfo getHierarchyInfo() {
    return (IAnalysisHierarchyInfo) super.getHierarchyInfo();
  }

  /**
   * Returns an {@link AnalysisAxisHierarchy} built upon this base and the
   * {@link AMultiVersionAnalysisHierarchy} handling it.
   *
   * @return An {@link AnalysisAxisHierarchy} built upon this base.
   */
  @Override
  public AnalysisAxisHierarchy asAxisHierarchy() {
    // The returned view reads through the multi-version hierarchy, so it follows later commits
    // rather than being a snapshot of this base.
    return new AnalysisAxisHierarchy(this.hierarchyInfo, this.levelInfos, this.mvHierarchy);
  }

  /** {@inheritDoc} */
  @Override
  public AMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version) {
    // Only level dictionary statistics are reported as children of the default statistic.
    return createDefaultStatisticBuilder()
        .withChildren(
            computeLevelStats(version, this.levelDictionaries))
        .build();
  }

  @Override
  protected AnalysisHierarchyBase doSpawnWithNewMetadata(CubeInfo newMetadata) {
    // Spawn a new axis hierarchy with the provided metadata.
    // The rootAxisMember is preserved, with the current state of the hierarchy.
    final HierarchyIdentifier identifier = getHierarchyInfo().getIdentifier();
    // Only hierarchy and level metadata come from the new cube info; leaf counts, dictionaries,
    // root member, index and the multi-version hierarchy link are shared with this base, not
    // copied, so both bases see the same members.
    return new AnalysisHierarchyBase(
        newMetadata.getHierarchy(identifier),
        newMetadata.getLevels(identifier),
        this.mdxLeafMemberCount,
        this.hasMdxLeafMember,
        this.levelDictionaries,
        this.rootAxisMember,
        hasAutoContribution,
        autoContributeStrategy,
        this.mvHierarchy,
        this.axisMemberIndex,
        this.isAlternate,
        this.alternateMappingFeeder);
  }

  @Override
  protected AnalysisHierarchyBase spawn(
      MultiVersionRootAxisMember newRootAxisMember,
      @Nullable AxisMemberIndex newAxisMemberIndex,
      IAlternateMappingFeeder newAlternateMappingFeeder) {
    // Spawn a new axis hierarchy.
    return new AnalysisHierarchyBase(
        this.hierarchyInfo,
        this.levelInfos,
        this.mdxLeafMemberCount,
        this.hasMdxLeafMember,
        this.levelDictionaries,
        newRootAxisMember,
        this.hasAutoContribution,
        this.autoContributeStrategy,
        this.mvHierarchy,
        newAxisMemberIndex,
        this.isAlternate,
        newAlternateMappingFeeder);
  }
}
