package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;
import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.CopperJoinHierarchy;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.ICopperJoinHierarchy;
import com.ixdaro.activepivot.copper.private_.procedure.CopperJoinAggregationProcedure;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.activepivot.copper.private_.store.JoinKey;
import com.ixdaro.activepivot.copper.private_.store.JoinedStoreField;
import com.ixdaro.activepivot.copper.private_.store.Mapping;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class of the {@link DataCubeContext} to accumulate the fields necessary to aggregate the
 * measures correctly.
 */
public class CopperJoinHierarchyAccumulator {

  /**
   * Map to keep track of analysis hierarchies to be published.
   * Those hierarchies are indexed by the join procedure using them.
   */
  protected final Map<JoinKey, Set<ICopperJoinHierarchy>> registeredHierarchies = new HashMap<>();

  /**
   * Keeps track of the fields necessary to build the {@link CopperJoinAggregationProcedure} that
   * were not user defined hierarchies.
   */
  protected final Set<JoinedStoreField> requiredFieldsForJoins = new LinkedHashSet<>();

  /**
   * Join procedures currently registered in the accumulator.
   */
  protected final Set<JoinKey> joinProcedures = new HashSet<>();

  /**
   * Registers a Copper join hierarchy to be published in the cube and record the required fields to
   * build the associated join procedure that would be missing if the hierarchy went unused.
   *
   * @param joinHierarchy the join hierarchy to potentially be published and used.
   */
  public void registerForPublication(
      DataCubeContext context, ICopperJoinHierarchy joinHierarchy
  ) {
    // The key is read once so the conflict checks and the registration use the same join
    // procedure.
    final JoinKey key = joinHierarchy.getJoinKey();
    // Both checks run before anything is recorded, so a rejected hierarchy leaves the accumulator
    // unchanged.
    checkHierarchyDoesNotConflictWithExistingHierarchies(key, context, joinHierarchy);
    checkHierarchyDoesNotConflictWithCube(context, joinHierarchy);

    // Mandatory fields are recorded before registration; they are pruned later, in
    // beforeBuildingDescription, once every hierarchy is known.
    registerMandatoryFieldsForJoinProcedures(context, joinHierarchy);
    doRegisterForPublication(key, joinHierarchy);
  }

  /**
   * Registers single-level hierarchies for the mandatory fields not used by any registered
   * hierarchy.
   *
   * @param context context
   */
  public void beforeBuildingDescription(DataCubeContext context) {
    // Pruning must come first, otherwise a field already covered by a user hierarchy would also
    // get its own single-level hierarchy.
    removeMandatoryFieldsUsedInRegisteredHierarchies();
    this.buildSingleLevelHierarchiesForRemainingMandatoryFields(context);
  }

  /**
   * @param context context
   * @return the analysis procedure descriptions per join procedure
   */
  public List<ProcedureHolder> createAnalysisProcedureDescriptions(DataCubeContext context) {
    Map<JoinKey, List<IJoinMeasureDescription>> measuresByJoinProcedure =
        getMeasuresDescriptionsIndexedByJoinProcedure(context);

    // Union of keys that have measures and keys that have hierarchies, so a join with hierarchies
    // but no measures still gets a procedure.
    final Set<JoinKey> joinKeys = new HashSet<>();
    joinKeys.addAll(measuresByJoinProcedure.keySet());
    joinKeys.addAll(this.joinProcedures);
    return joinKeys.stream()
        .map(joinKey -> {
          // Null when the join has only hierarchies; both the merge and the creation paths receive
          // it as is.
          var measures = measuresByJoinProcedure.get(joinKey);
          Set<ICopperJoinHierarchy> joinHierarchies =
              this.registeredHierarchies.getOrDefault(joinKey, Collections.emptySet());
          var proc = (AnalysisAggregationProcedureDescription)
              context.cubeHelper().getExistingJoinAnalysisAggregationProcedure(joinKey);
          // An existing procedure is cloned and extended rather than replaced; the holder keeps
          // the original so the caller can swap it out.
          if (proc != null) {
            var newProc = proc.clone();
            mergeMeasuresAndHierarchies(newProc, measures, joinHierarchies);
            return new ProcedureHolder(proc, newProc);
          } else return new ProcedureHolder(
              createNewAnalysisAggregationProcedureDescription(context, joinKey, measures)
          );
        })
        .toList();
  }

  private void mergeMeasuresAndHierarchies(
      AnalysisAggregationProcedureDescription proc,
      @Nullable List<IJoinMeasureDescription> measures,
      Set<ICopperJoinHierarchy> joinHierarchies
  ) {
    // Existing measures come first and new ones are appended only if not already present, so
    // repeated calls do not duplicate measures.
    Collection<IJoinMeasureDescription> procMeasures = new ArrayList<>();

    if (proc.getJoinMeasures() != null) {
      procMeasures.addAll(proc.getJoinMeasures());
    }
    if (measures != null) {
      for (var measure : measures) {
        if (!procMeasures.contains(measure)) {
          procMeasures.add(measure);
        }
      }
    }

    proc.setJoinMeasures(procMeasures);

    if (joinHierarchies != null) {
      if (proc.getHandledHierarchies() == null) {
        proc.withHandledHierarchies(new HashSet<>());
      }

      joinHierarchies.stream()
          .map(IInternalCopperHierarchy::getIdentifier)
          .forEach(proc.getHandledHierarchies()::add);

      // The "mapping" property is taken to be present and to hold a Set of LevelToField; it is
      // copied so the cloned procedure does not share it with the original.
      final Set<LevelToField> newMapping = new HashSet<>(
          (Set<LevelToField>) proc.getProperties().get("mapping"));
      for (final ICopperJoinHierarchy joinHierarchy : joinHierarchies) {
        final List<LevelIdentifier> levels = joinHierarchy.createLevelIdentifiers();
        final List<JoinedStoreField> fields = joinHierarchy.getJoinedFields();
        // Levels and joined fields are paired by index, so both lists must have the same length
        // and order.
        assert fields.size() == levels.size();
        for (int i = 0; i < fields.size(); i++) {
          newMapping.add(new LevelToField(levels.get(i), fields.get(i).getFieldPath()));
        }
      }

      proc.getProperties().put("mapping", newMapping);
    }
  }

  private IAnalysisAggregationProcedureDescription createNewAnalysisAggregationProcedureDescription(
      DataCubeContext context, JoinKey joinKey, List<IJoinMeasureDescription> measures
  ) {
    try {
      Set<ICopperJoinHierarchy> joinHierarchies =
          this.registeredHierarchies.getOrDefault(joinKey, Collections.emptySet());
      CopperJoinAggregationProcedure aggregationProcedure =
          new CopperJoinAggregationProcedure(joinKey, joinHierarchies, measures);
      return aggregationProcedure.createAnalysisAggregationProcedureDescription(context);
    } catch (RuntimeException e) {
      throw ContextUtils.wrapException(
          e,
          "Issue while creating objects related to the join: %s".formatted(joinKey)
      );
    }
  }

  /**
   * @return a map of {@link IJoinMeasureDescription} lists indexed by their associated
   * {@link CopperJoinAggregationProcedure}.
   */
  protected Map<JoinKey, List<IJoinMeasureDescription>> getMeasuresDescriptionsIndexedByJoinProcedure(
      DataCubeContext context
  ) {
    final Map<JoinKey, List<IJoinMeasureDescription>> measuresByKey = new HashMap<>();

    Set<IMeasureMemberDescription> measuresToPublish =
        context.getMeasurePublisher().getMeasuresToPublish();
    // Builds procedures per join store and the corresponding measures
    final List<IJoinMeasureDescription> measures =
        CollectionUtil.filterAndCast(measuresToPublish, IJoinMeasureDescription.class);
    for (final IJoinMeasureDescription measure : measures) {
      final Collection<LevelToField> mapping = measure.getMappingToCube();
      // Measures with the same store, join type and mapping share one key and are therefore
      // aggregated by one procedure.
      final JoinKey key =
          new JoinKey(
              measure.getStore(),
              UnlinkedCopperStore.JoinType.valueOf(measure.getJoinType()),
              mapping
          );
      measuresByKey
          .computeIfAbsent(
              key, k -> new ArrayList<>()
          )
          .add(measure);
    }
    return measuresByKey;
  }

  /**
   * Registers a single-level hierarchy for each remaining mandatory field.
   *
   * @param context context
   */
  protected void buildSingleLevelHierarchiesForRemainingMandatoryFields(DataCubeContext context) {
    // By now this set only holds key fields that no registered hierarchy uses; each one gets its
    // own single-level hierarchy.
    for (final JoinedStoreField storeField : this.requiredFieldsForJoins) {
      JoinKey key = storeField.getJoinKey();
      var joinHierarchy = new CopperJoinHierarchy(storeField);
      checkHierarchyDoesNotConflictWithExistingHierarchies(
          key, context, joinHierarchy
      );
      checkHierarchyDoesNotConflictWithCube(context, joinHierarchy);

      doRegisterForPublication(key, joinHierarchy);
    }
  }

  /**
   * @param context context
   * @param store   join store
   * @return the missing mandatory hierarchies for an analysis procedure: the existing user defined
   * join hierarchies, + new dumb hierarchies for the missing mandatory fields.
   */
  public Collection<ICopperJoinHierarchy> getMandatoryHierarchiesForStore(
      DataCubeContext context, JoinCopperStore store
  ) {
    var joinKey = JoinKey.from(store);
    // A join whose procedure already exists in the cube needs nothing extra.
    if (context.cubeHelper().getExistingJoinAnalysisAggregationProcedure(joinKey) != null) {
      return Collections.emptySet();
    }
    Mapping mapping = store.getMapping();
    // Sorting fixes the iteration order, so when several hierarchies contain a key field the last
    // one in comparator order is the one kept.
    List<ICopperJoinHierarchy> hierarchies = this.registeredHierarchies.getOrDefault(
            joinKey, Set.of()
        ).stream()
        .sorted(IInternalCopperHierarchy.COMPARATOR)
        .toList();
    List<ICopperJoinHierarchy> neededHierarchies = new ArrayList<>();
    // Each unicity field not in the mapping must be reachable through some hierarchy; otherwise a
    // single-level hierarchy is made for it.
    Collection<String> keyFieldNames = context.dbHelper().getUnicityFields(store.getStoreName());
    for (String keyFieldName : keyFieldNames) {
      FieldPath keyFieldPath = FieldPath.of(keyFieldName);
      if (mapping.containField(keyFieldPath)) {
        continue;
      }
      boolean found = false;
      ICopperJoinHierarchy kept = null;
      for (ICopperJoinHierarchy hierarchy : hierarchies) {
        if (hierarchy.getJoinedFields().stream()
            .map(JoinedStoreField::getFieldPath)
            .anyMatch(keyFieldPath::equals)) {
          kept = hierarchy;
          found = true;
        }
      }
      if (!found) {
        neededHierarchies.add(
            new CopperJoinHierarchy(
                new JoinedStoreField(keyFieldPath, joinKey)
            )
        );
      } else neededHierarchies.add(kept);
    }
    return neededHierarchies;
  }

  private void removeMandatoryFieldsUsedInRegisteredHierarchies() {
    for (final ICopperJoinHierarchy joinHierarchy : getAllRegisteredHierarchies()) {
      for (final JoinedStoreField field : joinHierarchy.getJoinedFields()) {
        this.requiredFieldsForJoins.remove(field);
      }
    }
  }

  /**
   * @return All hierarchies that were registered through {@link
   * #registerForPublication(DataCubeContext, ICopperJoinHierarchy)}
   */
  public Set<ICopperJoinHierarchy> getAllRegisteredHierarchies() {
    // Collected into a set, so a hierarchy registered under several keys appears once.
    return this.registeredHierarchies.values().stream()
        .flatMap(Collection::stream)
        .collect(Collectors.toSet());
  }

  /**
   * @return the dimension descriptions of the different hierarchies of the copper administrator.
   */
  public List<IAxisDimensionDescription> getDimensionDescriptionsToPublish(DataCubeContext context) {
    final Map<String, Set<IHierarchyDescription>> hierarchiesPerDimension = new HashMap<>();
    final Map<String, IAxisDimensionDescription> dimensionDescriptions = new HashMap<>();

    // Build the dimensions and corresponding hierarchies by aggregating the information from the join hierarchies
    this.registeredHierarchies.values()
        .stream()
        .flatMap(Collection::stream)
        .forEach(
            joinHierarchy -> {
              hierarchiesPerDimension
                  .computeIfAbsent(joinHierarchy.getDimensionName(), k -> new HashSet<>())
                  .add(
                      joinHierarchy.createMergeableHierarchyDescription(context)
                  );
              final IAxisDimensionDescription description =
                  joinHierarchy.createMergeableDimensionDescription(context);
              // The first hierarchy seen for a dimension supplies its description; later ones only
              // add hierarchies to it.
              dimensionDescriptions.putIfAbsent(
                  joinHierarchy.getDimensionName(), description
              );
            }
        );

    // Sets the hierarchies in the corresponding dimension description
    dimensionDescriptions
        .forEach(
            (
                name, description
            ) -> {
              final List<IHierarchyDescription> h = new ArrayList<>(hierarchiesPerDimension.get(name));
              // Hierarchies are sorted by name so the dimension content does not depend on hash
              // iteration order.
              h.sort(Comparator.comparing(IHierarchyDescription::getName));
              description.setHierarchies(h);
            }
        );
    return new ArrayList<>(dimensionDescriptions.values());
  }

  /**
   * Registers the mandatory fields of the join procedure of the given hierarchy, unless that
   * procedure already exists: all key fields not used by the mapping. The latter are needed to
   * retrieve the keys when aggregating, in order to eliminate duplicates.
   */
  private void registerMandatoryFieldsForJoinProcedures(
      DataCubeContext context, ICopperJoinHierarchy hierarchy
  ) {
    final JoinKey joinKey = hierarchy.getJoinKey();

    final IAnalysisAggregationProcedureDescription procedure =
        context.cubeHelper().getExistingJoinAnalysisAggregationProcedure(joinKey);
    // An existing procedure already has its fields, so no mandatory fields are added.
    if (procedure != null) {
      return;
    }
    final Collection<LevelToField> mapping = joinKey.getMapping();
    final Collection<String> keyFieldNames =
        context.dbHelper().getUnicityFields(joinKey.getStoreName());
    for (final String keyFieldName : keyFieldNames) {
      final boolean isKeyFieldInMapping =
          mapping
              .stream()
              .anyMatch(
                  l -> l.getField().equals(FieldPath.of(keyFieldName))
              );
      // Key fields that the mapping already fixes are not needed to tell rows apart, so only the
      // rest are required.
      if (!isKeyFieldInMapping) {
        doRegisterMandatoryField(
            new JoinedStoreField(FieldPath.of(keyFieldName), joinKey)
        );
      }
    }
  }

  /**
   * Throw an exception if the join hierarchy conflicts with a hierarchy within the cube.
   */
  private void checkHierarchyDoesNotConflictWithCube(
      DataCubeContext context, ICopperJoinHierarchy joinHierarchy
  ) {
    if (context.cubeHelper().alreadyExistsInCube(joinHierarchy.getIdentifier())) {
      throw new UserErrorException(createHierarchyExistsInCubeErrorMessage(joinHierarchy));
    }
  }

  /**
   * Checks if the given hierarchy conflicts with an already published hierarchy.
   */
  private void checkHierarchyDoesNotConflictWithExistingHierarchies(
      final JoinKey key, DataCubeContext context, ICopperJoinHierarchy joinHierarchy
  ) {
    final Set<ICopperJoinHierarchy> registeredHierarchiesForJoinProcedure =
        this.registeredHierarchies.getOrDefault(key, Collections.emptySet());

    for (final ICopperJoinHierarchy hierarchy : registeredHierarchiesForJoinProcedure) {
      checkForConflictBetweenSameJoinProcedureHierarchies(context, joinHierarchy, hierarchy);
    }

    // Hierarchies of every other join procedure; a name clash with any of them is always rejected,
    // whatever their dimension description.
    final Set<ICopperJoinHierarchy> otherHierarchies =
        this.registeredHierarchies.entrySet().stream()
            .filter(entry -> !entry.getKey().equals(key))
            .map(Map.Entry::getValue)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

    // Checks that no hierarchy of another join procedure has the same names
    for (final ICopperJoinHierarchy otherHierarchy : otherHierarchies) {
      if (bothHierarchiesHaveSameNames(joinHierarchy, otherHierarchy)) {
        throw new UserErrorException(
            DataCubeContext.createImplicitHierarchyPublishedTwiceErrorMessage(otherHierarchy));
      }
    }

    // A hierarchy name that a bucketing publisher already uses is also rejected.
    context.getLevelsPublishedThroughBucketingHierarchyPublisher()
        .forEach(level -> {
          if (level.getDimensionName().equals(joinHierarchy.getDimensionName()) &&
              level.getHierarchyName().equals(joinHierarchy.getHierarchyName())) {
            throw new UserErrorException(
                DataCubeContext.createUserDefinedHierarchiesPublishedTwiceErrorMessage(joinHierarchy));
          }
        });
  }

  /**
   * Checks for conflict between two hierarchies that use the same join procedure.
   */
  private void checkForConflictBetweenSameJoinProcedureHierarchies(
      DataCubeContext context, ICopperJoinHierarchy joinHierarchy,
      ICopperJoinHierarchy otherHierarchy
  ) {
    final IAxisDimensionDescription joinDimensionDescription =
        joinHierarchy.createMergeableDimensionDescription(context);
    final IAxisDimensionDescription otherDimensionDescription =
        otherHierarchy.createMergeableDimensionDescription(context);

    // Only two user-defined hierarchies can clash here; an equal dimension description means the
    // same hierarchy published twice, which is allowed.
    if (joinHierarchy.isUserDefined() && otherHierarchy.isUserDefined()) {
      Optional<FieldPath> commonField =
          findCommonFieldBetweenHierarchies(joinHierarchy, otherHierarchy);
      if (commonField.isPresent()
          && !joinDimensionDescription.equals(otherDimensionDescription)) {
        throw new UserErrorException(
            createConflictingHierarchyForThisJoinProcedureErrorMessage(
                otherHierarchy, joinHierarchy, commonField.orElseThrow()
            )
        );
      }
      if (bothHierarchiesHaveSameNames(
          joinHierarchy, otherHierarchy
      ) &&
          !joinDimensionDescription.equals(otherDimensionDescription)) {
        throw new UserErrorException(
            DataCubeContext.createUserDefinedHierarchiesPublishedTwiceErrorMessage(joinHierarchy)
        );
      }
    }
  }

  /**
   * Creates an error message when two different join hierarchies are trying to use the same scalar
   * field as a join field.
   *
   * @param hierarchy      first hierarchy
   * @param otherHierarchy second hierarchy
   * @param commonField    the field
   * @return an error message
   */
  private String createConflictingHierarchyForThisJoinProcedureErrorMessage(
      IInternalCopperHierarchy hierarchy, IInternalCopperHierarchy otherHierarchy,
      FieldPath commonField
  ) {
    return "The analysis hierarchies " + hierarchy.getDimensionName() + "/" + hierarchy.getHierarchyName() + " and " + otherHierarchy.getDimensionName() + "/" + otherHierarchy.getHierarchyName() + " are conflicting. Both are attempting to use the field " + commonField.toString() + " but only one hierarchy is allowed to use a given field.";
  }

  /**
   * Creates an error message when Copper tries to define a joined hierarchy that already exist in
   * the application.
   *
   * @param joinHierarchy the hierarchy joining the field in the cube.
   * @return an error message
   */
  protected String createHierarchyExistsInCubeErrorMessage(IInternalCopperHierarchy joinHierarchy) {
    String dimensionName = joinHierarchy.getDimensionName();
    String hierarchyName = joinHierarchy.getHierarchyName();
    return "Copper is trying to define an analysis hierarchy that already exists in cube definition: Hierarchy name: "
        + hierarchyName + ", Dimension name: " + dimensionName + ".";
  }

  private static boolean bothHierarchiesHaveSameNames(
      ICopperJoinHierarchy joinHierarchy,
      ICopperJoinHierarchy otherHierarchy
  ) {
    return joinHierarchy.getDimensionName().equals(otherHierarchy.getDimensionName())
        && joinHierarchy.getHierarchyName().equals(otherHierarchy.getHierarchyName());
  }

  private static Optional<FieldPath> findCommonFieldBetweenHierarchies(
      ICopperJoinHierarchy joinHierarchy,
      ICopperJoinHierarchy otherHierarchy
  ) {
    final Set<FieldPath> joinFields =
        joinHierarchy.getJoinedFields().stream()
            .map(JoinedStoreField::getFieldPath)
            .collect(Collectors.toSet());

    return otherHierarchy.getJoinedFields().stream()
        .map(JoinedStoreField::getFieldPath)
        .filter(joinFields::contains)
        .findAny();
  }

  /**
   * Actually registers a given hierarchy and all the fields required for the creation of a join
   * procedure.
   */
  private void doRegisterForPublication(
      final JoinKey key, final ICopperJoinHierarchy joinHierarchy
  ) {
    joinProcedures.add(key);
    Set<ICopperJoinHierarchy> registeredHierarchiesForProcedure =
        this.registeredHierarchies.get(key);
    // The first hierarchy for a key is just added; the containment pruning only applies once the
    // key already has hierarchies.
    if (registeredHierarchiesForProcedure == null) {
      this.registeredHierarchies
          .computeIfAbsent(
              key, v -> new HashSet<>()
          )
          .add(joinHierarchy);
    } else {
      final Set<FieldPath> necessaryFieldsForJoin =
          joinHierarchy.getJoinedFields().stream()
              .map(JoinedStoreField::getFieldPath)
              .collect(Collectors.toSet());
      // remove the hierarchies whose fields are all covered by the fields of the new hierarchy
      for (ICopperJoinHierarchy hierarchy : Set.copyOf(registeredHierarchiesForProcedure)) {
        if (necessaryFieldsForJoin.containsAll(hierarchy.getJoinedFields().stream()
            .map(JoinedStoreField::getFieldPath)
            .collect(Collectors.toSet()))) {
          this.registeredHierarchies.get(key).remove(hierarchy);
        }
      }
      this.registeredHierarchies.get(key).add(joinHierarchy);
    }
  }

  private void doRegisterMandatoryField(JoinedStoreField field) {
    this.requiredFieldsForJoins.add(field);
  }

  public record ProcedureHolder(
      @Nullable IAnalysisAggregationProcedureDescription previousDesc,
      IAnalysisAggregationProcedureDescription procedure
  ) {

    /**
     * For a newly created procedure there is no previous description to replace.
     */
    public ProcedureHolder(IAnalysisAggregationProcedureDescription procedure) {
      this(null, procedure);
    }

  }

}
