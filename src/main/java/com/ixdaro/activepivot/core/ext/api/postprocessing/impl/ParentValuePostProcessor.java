package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Returns the value of an input measure at a location identical to the {@link ILocation} that is
 * being evaluated but made of the parent member chain(s).
 */
public class ParentValuePostProcessor
    extends ALocationShiftPostProcessor
    implements IDistributedPostProcessor {

  /** Plugin key */
  public static final String PLUGIN_KEY = "ParentValue";

  /** Property key for the {@link #parentHierarchiesIdx} parameter. */
  public static final String PARENT_HIERARCHIES = "parentHierarchies";

  protected int[] parentHierarchiesIdx;

  /**
   * Constructor.
   *
   * @param name Name of the post-processor.
   * @param postProcessorUnderConstruction Context required to create the post-processor.
   */
  public ParentValuePostProcessor(
      String name, IPostProcessorCreationContext postProcessorUnderConstruction) {
    super(name, postProcessorUnderConstruction);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    initParentHierarchies(properties);
  }

  protected void initParentHierarchies(final Properties properties) throws IxdaRoException {
    String parentHierarchies = properties.getProperty(PARENT_HIERARCHIES);
    if (parentHierarchies == null) {
      throw new PostProcessorInitializationException("No parent hierarchy is defined.");
    }
    final String[] _parentHierarchies = parentHierarchies.split(",");
    final int[] newParentHierarchiesIdx = new int[_parentHierarchies.length];
    int count = 0;

    for (String parentHierarchyDescription : _parentHierarchies) {
      final IHierarchyInfo parentHierarchy =
          HierarchiesUtil.getHierarchy(this.pivot, parentHierarchyDescription).getHierarchyInfo();
      // Stored as location indices, that is hierarchy ordinal minus one.
      newParentHierarchiesIdx[count] = parentHierarchy.getOrdinal() - 1;
      ++count;
    }
    parentHierarchiesIdx = newParentHierarchiesIdx;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public ILocation shiftLocation(final ILocation evaluationLocation) {
    return LocationUtil.parentLocation(evaluationLocation, parentHierarchiesIdx);
  }

  @Override
  protected IPointLocationReader shiftLocation(
      final IPointLocationBuilder builder, final IPointLocationReader evaluationLocation) {
    // Point coordinates are copied unchanged; the parent shift is only applied through
    // shiftLocation(ILocation).
    builder.setCoordinatesFrom(evaluationLocation);
    return builder.buildWithoutReset();
  }

  @Override
  public boolean canBeDistributed(
      ILocation location, Collection<ILevelInfo> distributingLevels) {
    if (distributingLevels.isEmpty()) {
      // No level controlling the distribution -> always possible to distribute
      return true;
    }

    // Only keep deepest levels, which are sufficient to ensure location is below all the other
    // ones as well.
    final Collection<ILevelInfo> deepestDistributingLevels =
        InternalHierarchiesUtil.keepDeepestLevels(distributingLevels);

    return deepestDistributingLevels.stream()
        .allMatch(
            distLevel -> {
              final IHierarchyInfo distHier = distLevel.getHierarchyInfo();
              // Level ordinal plus one gives the depth compared against location depths.
              final int distLevelDepth = distLevel.getOrdinal() + 1;
              for (int i = 0; i < parentHierarchiesIdx.length; i++) {
                final int hierOrdinal = parentHierarchiesIdx[i] + 1;
                if (distHier.getOrdinal() == hierOrdinal) {
                  // Distributing level is on a parent hierarchy, check the parent location is
                  // still at or below this level
                  return LocationUtil.getDepth(location, distHier) - 1 >= distLevelDepth;
                }
              }

              // Distributing level is not on a parent hierarchy, check the location is at or
              // below this level
              return LocationUtil.getDepth(location, distHier) >= distLevelDepth;
            });
  }

  @Override
  public void reduce(
      ILocation location,
      List<IAggregatesRetrievalResult> partialResults,
      IPostProcessedRetrievalResultWriter result) {
    // A null or empty list contributes nothing.
    if (partialResults == null || partialResults.isEmpty()) {
      return;
    }
    final int numResults = partialResults.size();
    if (numResults == 1) {
      result.contribute(partialResults.get(0));
    } else {
      result.contributeAll(partialResults);
    }
  }

  @Override
  public void setPartitioningLevels(
      ILocation location, Collection<ILevelInfo> partitioningLevels) {
    // Retain all selected levels
    InternalLocationUtil.computeRangeLevels(
        location,
        getActivePivot().getHierarchies(),
        (hierarchyIdx, levelIdx) -> !ArrayUtil.contains(
            parentHierarchiesIdx, hierarchyIdx), // Only consider levels outside the parent hierarchies
        () -> partitioningLevels); // Add the levels to the collection

    // Levels of the parent hierarchies are never used for partitioning.
    partitioningLevels.removeIf(
        level ->
            ArrayUtil.contains(parentHierarchiesIdx, level.getHierarchyInfo().getOrdinal() - 1));
  }
}
