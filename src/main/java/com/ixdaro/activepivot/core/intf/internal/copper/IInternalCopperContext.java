package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;

/**
 * Internal side of the Copper context: it publishes measures and hierarchies and then applies them
 * to a writable pivot structure.
 */
public interface IInternalCopperContext extends ICopperContext {

  /**
   * Updates a {@link IWritablePivotStructure} so the context is applied to this structure
   *
   * @param context The structure to update
   */
  void updateStructure(IWritablePivotStructure context);

  /**
   * Publish a measure, i.e. add it to its context for computation.
   *
   * @param measure The measure to publish
   */
  void publish(IInternalCopperMeasure measure);

  /**
   * Publish a {@link ICopperAnalysisHierarchy hierarchy}.
   *
   * @param hierarchy The hierarchy to publish
   */
  void publish(ICopperAnalysisHierarchy hierarchy);

  /**
   * @return The measure publisher
   */
  IMeasurePublisher getMeasurePublisher();

  /**
   * @return The cube helper
   */
  ICubeHelper cubeHelper();

  /**
   * @param measure the measure from which we want to retrieve the name.
   * @return The measure formatted name
   */
  default String getMeasureName(final IInternalCopperMeasure measure) {
    // Names always come from the publisher's current name provider, so a change of provider
    // changes the names returned here.
    return getMeasurePublisher().getMeasureNameProvider().apply(measure);
  }

  /**
   * @param measure the measure on which we want to ask the type.
   * @return The measure type
   */
  default int getMeasureType(final IInternalCopperMeasure measure) {
    // Delegates to the publisher, which may compute the type on first request and reuse it
    // afterwards.
    return getMeasurePublisher().getOrComputeMeasureType(measure);
  }

  /**
   * Ensure that the given hierarchy exists.
   *
   * @param identifier the {@link HierarchyIdentifier}
   */
  void ensureExist(HierarchyIdentifier identifier);

  /**
   * Ensure that the given level exists.
   *
   * @param identifier the {@link LevelIdentifier}
   */
  void ensureExist(LevelIdentifier identifier);

  /**
   * Ensure that the given level exists.
   *
   * @param level the level to check
   */
  default void ensureExist(final IInternalCopperLevel level) {
    // Checks the level through its identifier, so a Copper level and a plain level identifier are
    // checked the same way.
    ensureExist(level.getIdentifier());
  }

  /**
   * Get the type of a measure in its {@link IMeasureMemberDescription}.
   *
   * @param measure A measure
   * @return The measure's type
   */
  int getType(IMeasureMemberDescription measure);
}
