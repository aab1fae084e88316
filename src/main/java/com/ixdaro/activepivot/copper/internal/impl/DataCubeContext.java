/*
 * Collects Copper measures and analysis hierarchies for one data cube, then writes them into a
 * writable pivot structure in a single final step. Publishing a measure first walks its measure
 * tree, gathers every hierarchy the tree exports and publishes those hierarchies. Only then does
 * it hand the measure to the measure publisher. Join hierarchies are queued in the accumulator,
 * while bucketing hierarchies publish their own measures and then go to the hierarchy publisher.
 * updateStructure merges both kinds of hierarchy into dimension descriptions and adds dimensions,
 * non-join measures and procedures. It also records which fields share a dictionary with a level.
 */
package com.ixdaro.activepivot.copper.internal.impl;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.MeasurePublisher;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.CopperJoinHierarchyAccumulator;
import com.ixdaro.activepivot.copper.private_.DataCubeHelper;
import com.ixdaro.activepivot.copper.private_.DatabaseHelper;
import com.ixdaro.activepivot.copper.private_.DatabaseSelectionHelper;
import com.ixdaro.activepivot.copper.private_.HierarchyPublisher;
import com.ixdaro.activepivot.copper.private_.IDatabaseHelper;
import com.ixdaro.activepivot.copper.private_.measure.TypedNamedMeasure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperBucketingHierarchy;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperJoinHierarchy;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.IDictionaryContext;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisDimensionDescription;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.LevelInformation;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.tree.AUndirectedTreeVisitorWithoutContext;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * A context that publishes Copper measures and hierarchies into the structure of a data cube.
 *
 */
public class DataCubeContext implements IInternalCopperContext {

  protected final DatabaseSelectionHelper databaseSelectionHelper;

  protected final IDatabaseSchema databaseSchema;

  protected final IDatabaseHelper databaseHelper;

  protected final DataCubeHelper dataCubeHelper;

  protected final IActivePivotDescription pivotDescription;

  @Getter @Nullable private final String applicationId;

  protected final MeasurePublisher measurePublisher;

  protected final CopperJoinHierarchyAccumulator joinHierarchyAccumulator;

  protected final HierarchyPublisher hierarchyPublisher;

  protected final DictionaryContext dictionaryContext = new DictionaryContext();

  protected final ISelectionDescription selectionDescription;

  public DataCubeContext(
      final ISelectionDescription selection,
      final IDatabaseSchema databaseSchema,
      final IActivePivotDescription pivotDescription,
      @Nullable final IDataClusterDefinition clusterDefinition) {
    this.selectionDescription = selection;
    this.databaseSelectionHelper = new DatabaseSelectionHelper(selection, databaseSchema);
    this.databaseSchema = databaseSchema;
    this.databaseHelper = new DatabaseHelper(databaseSchema);
    this.pivotDescription = pivotDescription;
    // Stays null when no cluster definition is given, and that null is passed on to the measure
    // publisher.
    this.applicationId = clusterDefinition != null ? clusterDefinition.getApplicationId() : null;
    // Reads the applicationId assigned on the line above, so these two assignments must stay in
    // this order.
    measurePublisher = new MeasurePublisher(pivotDescription, this, applicationId);
    // Shares dictionaryContext, so sameDictionary calls made while hierarchies are published
    // collect in its groups map, which updateStructure applies at the end.
    hierarchyPublisher = new HierarchyPublisher(dictionaryContext);
    joinHierarchyAccumulator = new CopperJoinHierarchyAccumulator();
    // Receives this context before the constructor has finished, after every other helper field
    // has been assigned.
    this.dataCubeHelper =
        new DataCubeHelper(databaseSelectionHelper, pivotDescription, this);
  }

  @Override
  public DataCubeHelper cubeHelper() {
    return dataCubeHelper;
  }

  public DatabaseSelectionHelper dbSelectionHelper() {
    return this.databaseSelectionHelper;
  }

  public ISelectionDescription selectionDescription() {
    return this.selectionDescription;
  }

  public IDatabaseHelper dbHelper() {
    return this.databaseHelper;
  }

  public IDatabaseSchema databaseSchema() {
    return this.databaseSchema;
  }

  @Override
  public void ensureExist(HierarchyIdentifier hierarchy) {
    // The returned information is discarded; the call is made only for the checks the lookup
    // itself performs.
    cubeHelper().getHierarchyInformation(hierarchy);
  }

  @Override
  public void ensureExist(LevelIdentifier level) {
    cubeHelper().getLevelInformation(level);
  }

  @Override
  public int getType(final IMeasureMemberDescription description) {
    // Falls back to TYPE_OBJECT when no type can be derived from the description, the selection
    // and the schema.
    return MeasuresUtil.getType(description, this.selectionDescription, this.databaseSchema)
        .orElse(Types.TYPE_OBJECT);
  }

  @Override
  public MeasurePublisher getMeasurePublisher() {
    return this.measurePublisher;
  }

  @Override
  public void publish(final ICopperAnalysisHierarchy hierarchy) {
    try {
      // Validation runs before dispatch, so an invalid hierarchy is neither queued nor published.
      hierarchy.validate(this);

      if (hierarchy instanceof final ICopperJoinHierarchy h) {
        // Join hierarchies are only registered here; their dimensions and procedures are built
        // later by updateStructure.
        joinHierarchyAccumulator.registerForPublication(this, h);
      } else if (hierarchy instanceof final ICopperBucketingHierarchy h) {
        // ensure the measures are published
        for (final IInternalCopperMeasure underlyingMeasure : h.getMeasuresToExport()) {
          // Goes back through publish(measure), which can in turn publish further hierarchies
          // found in each measure's tree, so publication is recursive.
          publish(underlyingMeasure);
        }

        this.hierarchyPublisher.publishHierarchy(this, h);
      } else {
        // Only join and bucketing hierarchies are handled; this exception is wrapped by the catch
        // below like any other.
        throw new IllegalStateException("Unsupported hierarchy type: " + hierarchy.getClass());
      }
    } catch (RuntimeException e) {
      // Nested publications wrap their own failures too, so one error can carry several stacked
      // context messages.
      throw ContextUtils.wrapException(e, "Issue while publishing " + hierarchy);
    }
  }

  @Override
  public void publish(final IInternalCopperMeasure measure) {
    // This check sits outside the try block, so the UserErrorException reaches the caller
    // unwrapped.
    if (measure instanceof TypedNamedMeasure) {
      throw new UserErrorException(
          "Instances of "
              + TypedNamedMeasure.class.getSimpleName()
              + " should only be used in query cubes: "
              + measure.getName());
    }

    try {
      // Hierarchies required by the measure tree are published before the measure itself.
      this.publishHierarchies(measure);
      this.measurePublisher.publish(measure);
    } catch (RuntimeException e) {
      throw ContextUtils.wrapException(e, "Issue while publishing measure: " + measure.getName());
    }
  }

  private void publishHierarchies(final IInternalCopperMeasure measureToPublish) {
    final List<ICopperAnalysisHierarchy> hierarchiesToPublish =
        extractHierarchiesToPublish(measureToPublish);
    for (final ICopperAnalysisHierarchy h : hierarchiesToPublish) {
      this.publish(h);
    }
  }

  /**
   * Walks the CopperTree rooted at the measure depth-first and unions the hierarchies each node's
   * measure exports. The set drops duplicates, and sorting with the hierarchy comparator gives a
   * stable publication order that the HashSet alone would not provide.
   */
  protected List<ICopperAnalysisHierarchy> extractHierarchiesToPublish(
      final IInternalCopperMeasure measure) {
    final Set<ICopperAnalysisHierarchy> hierarchiesToPublish = new HashSet<>();

    UndirectedTreeUtils.walkDfs(
        new CopperTree(measure),
        new AUndirectedTreeVisitorWithoutContext<CopperNode>() {
          @Override
          public boolean visit(final CopperNode node) {
            final IInternalCopperMeasure measure = node.getMeasure();
            final Collection<? extends ICopperAnalysisHierarchy> hierarchiesToExport =
                measure.getHierarchiesToExport(DataCubeContext.this);
            hierarchiesToPublish.addAll(hierarchiesToExport);

            return true;
          }
        });

    return hierarchiesToPublish.stream().sorted(IInternalCopperHierarchy.COMPARATOR).toList();
  }

  /**
   * Builds the message for a hierarchy whose dimension and hierarchy names match one the user
   * already defined and published.
   */
  public static String createUserDefinedHierarchiesPublishedTwiceErrorMessage(
      final IInternalCopperHierarchy hierarchy) {
    return "An Analysis Hierarchy named "
        + hierarchy.getHierarchyName()
        + " within dimension "
        + hierarchy.getDimensionName()
        + " has already been defined and published by the user. This is a forbidden operation. "
        + "Either register this hierarchy with a new hierarchy name or a new dimension name, or modify the initial definition.";
  }

  /**
   * Builds the message for a hierarchy whose names collide with one Copper defined implicitly.
   */
  public static String createImplicitHierarchyPublishedTwiceErrorMessage(
      final IInternalCopperHierarchy hierarchy) {
    return "An Analysis Hierarchy named "
        + hierarchy.getHierarchyName()
        + " within dimension "
        + hierarchy.getDimensionName()
        + " has already been implicitly defined by Copper. The user should personalize the"
        + " hierarchy's name.";
  }

  @Override
  public void updateStructure(final IWritablePivotStructure structure) {
    // Called before anything else is read from the accumulator in this method, including through
    // getDimensionsToPublish below.
    this.joinHierarchyAccumulator.beforeBuildingDescription(this);
    final List<IAnalysisAggregationProcedureDescription> procedures =
        this.hierarchyPublisher.getAnalysisAggregationProcedureDescriptionsToPublish();
    final List<CopperJoinHierarchyAccumulator.ProcedureHolder> updatedProcedures =
        this.joinHierarchyAccumulator.createAnalysisProcedureDescriptions(this);
    // Join dimensions are merged with dimensions derived from bucketing levels; see
    // getDimensionsToPublish.
    final List<IAxisDimensionDescription> dimensionDescriptions = getDimensionsToPublish();

    // Separate dimensions already declared in the pivot description from the others

    final Map<Boolean, List<IAxisDimensionDescription>> dimensionsByCategory =
        dimensionDescriptions.stream()
            .collect(
                Collectors.partitioningBy(
                    dimensionDescription ->
                        this.pivotDescription.getAxisDimensions().getValues().stream()
                            .map(IAxisDimensionDescription::getName)
                            .anyMatch(dimensionDescription.getName()::equals)));

    // Referenced axis dimensions just need their hierarchies publishing
    dimensionsByCategory
        .get(Boolean.TRUE)
        .forEach(
            dimensionDescription -> {
              // A dimension whose name matches one declared in the pivot description keeps that
              // declaration, and only its hierarchies are added under the existing name.
              final String dim = dimensionDescription.getName();
              dimensionDescription
                  .getHierarchies()
                  .forEach(
                      hierarchyDescription ->
                          structure.addHierarchy(dim, hierarchyDescription));
            });
    // Other dimensions are added fully
    dimensionsByCategory.get(Boolean.FALSE).forEach(structure::addDimension);
    // join measures are not added as measures
    this.measurePublisher.getMeasuresToPublish().stream()
        .filter(m -> !(m instanceof IJoinMeasureDescription))
        .forEach(structure::addMeasure);
    // Bucketing procedures are always added as new procedures.
    procedures.forEach(structure::addAnalysisAggregationProcedure);

    for (final CopperJoinHierarchyAccumulator.ProcedureHolder holder : updatedProcedures) {
      // A null previous description marks a new join procedure; otherwise the new one replaces the
      // earlier description in the structure.
      if (holder.previousDesc() == null) {
        structure.addAnalysisAggregationProcedure(holder.procedure());
      } else {
        structure.replaceProcedure(holder.previousDesc(), holder.procedure());
      }
    }

    // Applied last, after the dimensions and levels referenced by the groups have been added, one
    // call per level and field pair.
    this.dictionaryContext.groups.forEach(
        (level, fields) -> fields.forEach(field -> structure.sameDictionary(level, field)));
  }

  public Set<LevelInformation> getLevelsPublishedThroughBucketingHierarchyPublisher() {
    return this.hierarchyPublisher.getPublishedLevels();
  }

  public Set<LevelInformation> getPublishedLevels() {
    // Join hierarchy levels are rebuilt on each call from fresh mergeable dimension and hierarchy
    // descriptions, and the set removes duplicates across both sources.
    final Set<LevelInformation> publishedLevels = new HashSet<>();
    publishedLevels.addAll(getLevelsPublishedThroughBucketingHierarchyPublisher());
    publishedLevels.addAll(
        this.joinHierarchyAccumulator.getAllRegisteredHierarchies().stream()
            .flatMap(
                joinHierarchy -> {
                  final IAxisDimensionDescription dimensionDescription =
                      joinHierarchy.createMergeableDimensionDescription(this);
                  return joinHierarchy
                      .createLevelInformationList(
                          this,
                          dimensionDescription,
                          joinHierarchy.createMergeableHierarchyDescription(this))
                      .stream();
                })
            .collect(Collectors.toSet()));
    return publishedLevels;
  }

  public List<IAxisDimensionDescription> getDimensionsToPublish() {
    // For example, if bucketing levels sit in dimensions D and E, and the accumulator returns D
    // with join hierarchy a, then D gets its join hierarchy a plus its bucketing hierarchies,
    // sorted by name. E becomes a new dimension holding only its bucketing hierarchies.
    final Map<String, Set<IHierarchyDescription>> bucketHierarchiesPerDimension = new HashMap<>();

    // Group bucket hierarchies by dimension
    for (final LevelInformation level : getLevelsPublishedThroughBucketingHierarchyPublisher()) {
      // Several levels of one hierarchy share its description, and the set keeps that description
      // once per dimension.
      bucketHierarchiesPerDimension
          .computeIfAbsent(level.getDimensionName(), k -> new HashSet<>())
          .add(level.hierarchyInformation.hierarchyDescription);
    }

    final List<IAxisDimensionDescription> dimensions = new ArrayList<>(
        this.joinHierarchyAccumulator.getDimensionDescriptionsToPublish(this)
    );
    for (IAxisDimensionDescription dimension : dimensions) {
      Set<IHierarchyDescription> bucketHierarchies =
          bucketHierarchiesPerDimension.remove(dimension.getName());
      if (bucketHierarchies == null) {
        continue;
      }
      // Changes the dimension description returned by the accumulator in place.
      dimension.setHierarchies(mergeAndSortDimensionHierarchies(dimension.getHierarchies(), bucketHierarchies));
    }

    for (final Map.Entry<String, Set<IHierarchyDescription>> e : bucketHierarchiesPerDimension.entrySet()) {
      final List<IHierarchyDescription> bucketHierarchies = mergeAndSortDimensionHierarchies(Collections.emptyList(), e.getValue());
      dimensions.add(new AxisDimensionDescription(e.getKey(), bucketHierarchies));
    }

    return dimensions;
  }

  /**
   * Join and bucketing hierarchies are concatenated without removing duplicates between the two
   * lists, sorted by name, and returned as a mutable ArrayList.
   */
  private static List<IHierarchyDescription> mergeAndSortDimensionHierarchies(Collection<? extends IHierarchyDescription> joinHierarchies, Collection<? extends IHierarchyDescription> bucketHierarchies) {
    return Stream.concat(joinHierarchies.stream(), bucketHierarchies.stream())
        .sorted(Comparator.comparing(IHierarchyDescription::getName))
        .collect(Collectors.toCollection(ArrayList::new));
  }

  public Collection<? extends ICopperAnalysisHierarchy> getJoinHierarchiesToExport(
      final JoinCopperStore store) {
    // Delegates to the accumulator, which receives this context and the store.
    return this.joinHierarchyAccumulator.getMandatoryHierarchiesForStore(this, store);
  }

  /**
   * Records, for each level, the reachable fields that must use the same dictionary; adding the
   * same field twice for one level stores it once.
   */
  static class DictionaryContext implements IDictionaryContext {
    protected final Map<LevelIdentifier, Set<ReachableField>> groups = new HashMap<>();

    @Override
    public void sameDictionary(LevelIdentifier level, ReachableField field) {
      this.groups.computeIfAbsent(level, k -> new HashSet<>()).add(field);
    }
  }
}
