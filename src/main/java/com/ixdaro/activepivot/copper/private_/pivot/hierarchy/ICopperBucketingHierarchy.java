package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.private_.procedure.ICopperAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;

import java.util.List;

/**
 * Common behaviour of hierarchies that only satisfy bucketing levels.
 */
public interface ICopperBucketingHierarchy extends ICopperAnalysisHierarchy {

  /**
   * Gets the measures this hierarchy requires.
   *
   * @return The measures to register in the cube.
   */
  List<IInternalCopperMeasure> getMeasuresToExport();

  /**
   * Gets the list of level dependencies of this hierarchy.
   *
   * @return The list of dependencies used for validation.
   */
  List<IInternalCopperLevel> getLevelDependencies();

  /**
   * Gets the aggregation procedure that is associated to this bucketing hierarchy.
   *
   * @return The aggregation procedure.
   */
  ICopperAggregationProcedure getAggregationProcedureToExport();

  /**
   * Gets the configuration for the level with the given name.
   *
   * @param levelName The name of the requested level.
   * @return The metadata of that level.
   */
  CopperLevelMetadata getLevelMetadata(final String levelName);
}
