package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperBucketingHierarchy;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.IDictionaryContext;
import com.ixdaro.activepivot.copper.private_.procedure.ICopperAggregationProcedure;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Handles publication of Copper hierarchies in ActivePivot's description. */
public class HierarchyPublisher {

  /**
   * List of analysis aggregation procedures that have been created and are ready to add to the
   * description of the cube.
   */
  protected final List<IAnalysisAggregationProcedureDescription>
      publishedAggregationProcedures;

  /**
   * Mapping of identifier of initially defined levels to description of initially defined levels.
   */
  protected final Map<LevelIdentifier, LevelInformation> publishedLevels;

  /**
   * Links each published level to the store field it is built from, so both share one dictionary.
   */
  protected final IDictionaryContext dictionaryContext;

  /**
   * Constructor.
   *
   * @param dictionaryContext context used to share dictionaries between levels and store fields
   */
  public HierarchyPublisher(IDictionaryContext dictionaryContext) {
    super();
    this.publishedAggregationProcedures = new ArrayList<>();
    this.publishedLevels = new HashMap<>();
    this.dictionaryContext = dictionaryContext;
  }

  /**
   * Gives the procedures published so far.
   *
   * @return list of published procedures
   */
  public List<IAnalysisAggregationProcedureDescription>
      getAnalysisAggregationProcedureDescriptionsToPublish() {
    return this.publishedAggregationProcedures;
  }

  /**
   * @return published levels
   */
  public Set<LevelInformation> getPublishedLevels() {
    // Returns a copy, so callers cannot alter the published levels through it.
    return new HashSet<>(this.publishedLevels.values());
  }

  /**
   * Publish a Copper hierarchy definition into the current cube description.
   *
   * @param context context of the cube
   * @param hierarchy the hierarchy to publish
   */
  public void publishHierarchy(DataCubeContext context, ICopperBucketingHierarchy hierarchy) {

    final IAxisDimensionDescription dimensionDescription =
        hierarchy.createMergeableDimensionDescription(context);
    // Only the first level of the hierarchy is registered and checked for conflicts.
    final LevelInformation levelInformation =
        hierarchy
            .createLevelInformationList(
                context,
                dimensionDescription,
                hierarchy.createMergeableHierarchyDescription(context))
            .get(0);
    final LevelIdentifier levelIdentifier = levelInformation.getIdentifier();

    String storeName = hierarchy.getMetadata().getStoreName();
    // Levels not backed by a store field get no shared dictionary.
    if (null != storeName) {
      FieldPath fieldPath = hierarchy.getLevelMetadata(levelInformation.getLevelName()).getFieldPath();
      assert fieldPath != null : this;

      dictionaryContext.sameDictionary(
          levelIdentifier,
          new ReachableField(storeName, fieldPath));
    }

    // Ensure there are no conflicts
    if (this.publishedLevels.containsKey(levelIdentifier)) {
      // Publishing the same level again with an equal dimension description is accepted silently
      // and adds no second procedure.
      throwOnLevelAlreadyPublishedWithDifferentContent(
          dimensionDescription,
          this.publishedLevels.get(levelIdentifier).hierarchyInformation.dimensionDescription);
    } else {
      /*
       * At this point we know this level is not already registered in the description. This does not mean though that the hierarchy containing the
       * level has not been defined. If so, it's an error.
       */
      throwOnDuplicatedHierarchy(context, hierarchy);
      // The level is registered only after the duplicate hierarchy check passes, so a rejected
      // hierarchy leaves no trace.
      this.publishedLevels.put(levelIdentifier, levelInformation);

      final ICopperAggregationProcedure procedure = hierarchy.getAggregationProcedureToExport();

      final IAnalysisAggregationProcedureDescription procedureDescription =
          procedure.createAnalysisAggregationProcedureDescription(context);
      // One procedure is exported per newly published level.
      this.publishedAggregationProcedures.add(procedureDescription);
    }
  }

  private void throwOnDuplicatedHierarchy(
      DataCubeContext context, IInternalCopperHierarchy hierarchyToCheck) {
    // The check also sees hierarchies published through the context, not only regular cube
    // hierarchies.
    if (context.cubeHelper().hasBeenPublished(hierarchyToCheck.getIdentifier())) {
      throw new UserErrorException(
          DataCubeContext.createUserDefinedHierarchiesPublishedTwiceErrorMessage(hierarchyToCheck));
    }
  }

  /**
   * Throws a {@link UserErrorException} if a given level has already been published with a
   * different definition.
   *
   * @param dimensionDescription description of the dimension to create, which has a level with same
   *     hierarchy, dimension and name.
   * @param publishedDimensionDescription already published description with a level that has same
   *     hierarchy, dimension and name.
   * @throws UserErrorException if the already published description is not equal to the new one
   */
  protected void throwOnLevelAlreadyPublishedWithDifferentContent(
      IAxisDimensionDescription dimensionDescription, IAxisDimensionDescription publishedDimensionDescription) {
    // Conflicts are detected by comparing whole dimension descriptions, not just the level.
    if (!dimensionDescription.equals(publishedDimensionDescription)) {
      // We prepare the error message:
      throw new UserErrorException(
          "Cannot publish Copper hierarchy "
              + dimensionDescription.getHierarchies().get(0)
              + " because a hierarchy with same hierarchy and dimension names already exists");
    }
  }
}
