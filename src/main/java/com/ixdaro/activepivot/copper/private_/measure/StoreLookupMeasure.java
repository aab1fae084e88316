/*
 * Defines a Copper measure that reads values from a keyed store. Each key field of the store is
 * mapped to one of four sources: a cube level, a cube hierarchy, a helper measure taken by its
 * index in the dependencies list, or a constant. The measure either reads one store field directly
 * or combines the fields through a user operator. `validate` checks that the cube items and store
 * fields exist and that the mapped fields are exactly the store's key fields.
 * `toMeasureDescription` then encodes everything as post-processor properties. Changes such as
 * adding a cache or a helper measure build a new instance through `Factory` instead of altering
 * fields, and the nested `SameDictionaryEnforcer` plugin makes mapped levels share dictionaries
 * with their store fields.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperStoreLookup;
import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.internal.measure.InternalCopperStoreLookup;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ReaderCopperFunction;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.operation.operator.ICopperOperator;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdaterFromMeasure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Implementation of {@link InternalCopperStoreLookup} in Copper.
 */
@SuppressWarnings("UnusedVariable")
public class StoreLookupMeasure
    extends BaseCopperMeasure
    implements InternalCopperStoreLookup {

  protected static final boolean ENABLE_QUERY_CACHE_DEFAULT_BEHAVIOR = false;

  /**
   * Store being looked up; `ensureCanDoLookup` rejects it during validation when it has no key
   * fields.
   */
  @Getter
  protected final String storeName;
  /**
   * Maps a store key field to an index into `dependencies`; `toMeasureDescription` turns each
   * index into that measure's name, e.g. {"id": 0} with dependencies [m] becomes {"id": name of
   * m}. Any entry here rules out the dictionarized post-processor.
   */
  @Getter
  protected final Map<String, Integer> measureIndexMapping;
  /**
   * Maps a store key field to the level whose member supplies the key value; a non-empty map also
   * adds the "STORED" continuous query handler when default handlers are kept.
   */
  @Getter
  protected final Map<String, IInternalCopperLevel> levelMapping;
  /**
   * Maps a store key field to a hierarchy; its identifier is written to the properties, and
   * `SameDictionaryEnforcer` ties every level of that hierarchy to the field's dictionary.
   */
  @Getter
  protected final Map<String, IInternalCopperHierarchy> hierarchyMapping;
  /**
   * Maps a store key field to a fixed value; the dictionarized path requires every key here to be
   * a dictionarized field of the store.
   */
  @Getter
  protected final Map<String, Object> constantValueMapping;
  /**
   * Fields whose values are read; validation rejects an empty list, and without an operator
   * exactly one entry is expected, as the assertions state.
   */
  @Getter
  protected final List<FieldPath> fieldsToRead;
  /**
   * When null, the single field in `fieldsToRead` is read as is; otherwise its function decides
   * both the output type and the computed value.
   */
  @Getter
  @Nullable
  protected final ICopperOperator userDefinedOperator;
  /** Boolean representing whether the values will be cached in a specific cache (must be set explicitly) or not. */
  @Getter
  protected final boolean cacheEnabled;

  /**
   * The parameter order differs from `Factory.create`: here `fieldsToRead` comes after the
   * constants, while `create` takes it right after the store name. The maps and list are stored as
   * given, without copying.
   */
  protected StoreLookupMeasure(
      final List<IInternalCopperMeasure> dependencies,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final String storeName,
      final Map<String, IInternalCopperLevel> levelMapping,
      final Map<String, IInternalCopperHierarchy> hierarchyMapping,
      final Map<String, Integer> measureIndexMapping,
      final Map<String, Object> constantValuesMapping,
      final List<FieldPath> fieldsToRead,
      final ICopperOperator operator,
      final boolean cacheEnabled
  ) {
    super(dependencies, metadata, continuousQueryHandlerParameters);
    this.storeName = storeName;
    this.measureIndexMapping = measureIndexMapping;
    this.levelMapping = levelMapping;
    this.hierarchyMapping = hierarchyMapping;
    this.constantValueMapping = constantValuesMapping;
    this.fieldsToRead = fieldsToRead;
    this.userDefinedOperator = operator;
    this.cacheEnabled = cacheEnabled;
  }

  /**
   * Collects hierarchies from three sources: the hierarchy mapping, the hierarchy of each mapped
   * level and the operator's own dependencies. The set keeps one entry when a level and a
   * hierarchy from the same hierarchy are both mapped.
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    final Set<HierarchyIdentifier> dependencies = new HashSet<>();
    hierarchyMapping.values().stream().map(IInternalCopperHierarchy::getIdentifier).forEach(dependencies::add);
    levelMapping.values().stream().map(l -> l.getIdentifier().getHierarchy()).forEach(dependencies::add);
    if (userDefinedOperator != null) {
      dependencies.addAll(userDefinedOperator.getHierarchyDependencies());
    }

    return dependencies;
  }

  /**
   * The cast to `DataCubeContext` relies on `needsDataCube` returning true. Without an operator,
   * the type is the store type of the single field; with one, a temporary function is built with
   * the same arguments as in `computeCopperOperator`, only to read its output type.
   */
  @Override
  public int computeType(IInternalCopperContext context) {
    if (userDefinedOperator == null) {
      // No operator specified, read the field directly
      assert fieldsToRead.size() == 1;
      return ((DataCubeContext) context).dbHelper().getType(new ReachableField(storeName, fieldsToRead.get(0)));
    }
    // Create temporary copper function from operator & use it to infer output type
    final ICopperFunction copperFunction = userDefinedOperator.toFunction(context, null, -1);
    return copperFunction.getOutputType();
  }

  private boolean usesAtLeastOneLevelInMapping() {
    return !levelMapping.isEmpty();
  }

  /**
   * Check if the store lookup can use the dictionarized post-processor.
   *
   * @param context Current building context
   * @return Returns true if no measure is mapped and all the fields mapped to constants are dictionarized
   */
  private boolean isDictionarized(IInternalCopperContext context) {
    // `containsAll` is true for an empty constant map, so a lookup mapped only through levels and
    // hierarchies, with no measure mapping, also qualifies.
    final Collection<String> dictionarizedFields = ((DataCubeContext) context).dbHelper().getDictionarizedFields(storeName);
    return this.measureIndexMapping.isEmpty() && dictionarizedFields.containsAll(constantValueMapping.keySet());
  }

  /**
   * Cube items are checked first, then the store: existence of the store's key fields, then of the
   * queried fields, then the exact match between the mapping and the key fields.
   */
  @Override
  public void validate(IInternalCopperContext context) {
    // Check that all levels exist
    levelMapping.values().forEach(context::ensureExist);
    // check that all hierarchies exist
    hierarchyMapping.values().stream()
        .map(IInternalCopperHierarchy::getIdentifier)
        .forEach(context::ensureExist);

    // Check that all hierarchies used inside the operator (if any) exist
    if (userDefinedOperator != null) {
      userDefinedOperator.getHierarchyDependencies().forEach(context::ensureExist);
    }
    ensureCanDoLookup((DataCubeContext) context);
    ensureQueriedFieldsExist((DataCubeContext) context);
    ensureKeyFieldsAreMapped((DataCubeContext) context);
  }

  /**
   * Checks that this store lookup can work on the selected store.
   *
   * @param context the context which contains the store information
   */
  protected void ensureCanDoLookup(final DataCubeContext context) {
    final Collection<String> keyFields = context.dbHelper().getKeyFields(storeName);
    // A store without key fields cannot be addressed by a key mapping, so it is rejected before
    // the field checks run.
    if (keyFields.isEmpty()) {
      throw new UserErrorException("Trying to define a lookup measure on a key-less store " + this.storeName +
          ". Store Lookup measures cannot work on these stores.");
    }
  }

  @Override
  public IPostProcessorDescription toMeasureDescription(
      final IInternalCopperContext context
  ) {
    // Builds the function first, so an operator that fails to convert fails before any properties
    // are written.
    final DataCubeContext dataCubeContext = (DataCubeContext) context;
    final ICopperFunction copperFunction = computeCopperOperator(dataCubeContext);
    final Map<String, LevelIdentifier> levelMap = levelMapping.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getIdentifier()));
    final Map<String, HierarchyIdentifier> hierarchyMap = hierarchyMapping.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getIdentifier()));
    // compute continuous query handlers

    final List<String> continuousQueryHandlers = new ArrayList<>(continuousQueryHandlerParameters.additionalContinuousQueryHandlers());
    // Add by default the handlers that we need if we need to

    if (continuousQueryHandlerParameters.keepDefaultHandlers()) {
      // Adds the handler whose plugin key is built from this store's name, so the measure's
      // continuous queries include it.
      continuousQueryHandlers.add(IAggregatesContinuousHandler.createCommitOnIsolatedStoreHandlerPluginKey(this.storeName));

      if (this.usesAtLeastOneLevelInMapping()) {
        continuousQueryHandlers.add("STORED");
      }
    }

    // Add the helper measure names
    final List<String> underlyingMeasures = ContextUtils.getMeasureNames(dependencies, context);

    // When this feature flag is on, a lookup with no dependencies is refused at description time
    // rather than at validation.
    if (FeatureFlagUtils.Features.FPNA_MODE.isEnabled() && underlyingMeasures.isEmpty()) {
      // In this mode there should be at least the helper measure
      throw new UserErrorException("This store lookup requires a helper measure in its definition: " + getName());
    }

    // Prepare the properties codec for the Store Lookup
    final PropertiesCodec codec = initializePropertiesCodec(context)
        .write("storeName", storeName)
        .write("fields", fieldsToRead)
        .write("levelCopperMapping", levelMap)
        .write("hierarchyCopperMapping", hierarchyMap)
        .write("constantsCopperMapping", constantValueMapping)
        .write("operator", copperFunction)
        .write("cacheEnabled", cacheEnabled)
        .addContinuousQueryHandlerKeys(continuousQueryHandlers);

    // Only when an application id is present are the aggregation function and the query cube flag
    // written; the feature flag picks "SINGLE_VALUE" over "COPY".
    if (dataCubeContext.getApplicationId() != null) {
      // Add a specific aggregation function when the context has an application id
      final String aggregationFunction = FeatureFlagUtils.Features.STORE_LOOKUP_SINGLE_VALUE_AGGREGATION_FUNCTION.isEnabled() ? "SINGLE_VALUE" : "COPY";
      codec.write("aggregationFunction", aggregationFunction);
      // Disable the measure in the Query Cube
      codec.write("disableInQueryCube", Boolean.TRUE.toString());
    }

    // Use the appropriate post-processor
    if (isDictionarized(context)) {
      // No measure mapped and all constant fields are dictionarized
      return new PostProcessorDescription(
          context.getMeasureName(this),
          "Copper.DictionarizedStoreLookUp",
          codec.getTarget()
      );
    }
    // Otherwise use the standard post-processor
    // Set the measureCopperMapping
    final var measureMapping = measureIndexMapping.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> underlyingMeasures.get(entry.getValue())));
    codec.write("measureCopperMapping", measureMapping);
    // Return the post-processor
    return new PostProcessorDescription(
        context.getMeasureName(this),
        "Copper.StoreLookUp",
        codec.getTarget()
    );
  }

  /**
   * Computes (or retrieves) the operator in case one is defined or creates a {@link ReaderCopperFunction} with the
   * only {@link FieldPath} of this {@link StoreLookupMeasure}.
   *
   * @param context the context in which to build the operator/function
   * @return the retrieved operator or created {@link ICopperFunction}.
   */
  private ICopperFunction computeCopperOperator(final DataCubeContext context) {
    // Same conversion as in `computeType`, so the described function and the inferred type come
    // from the same operator.
    if (userDefinedOperator != null) {
      return userDefinedOperator.toFunction(context, null, -1);
    }

    assert fieldsToRead.size() == 1;
    // Index 0 matches the single entry of `fieldsToRead`, and the type is that field's store type.
    return new ReaderCopperFunction(
        0,
        context.dbHelper().getType(new ReachableField(storeName, fieldsToRead.get(0)))
    );

  }

  @Override
  public CopperStoreLookup withCache() {
    // Returns a copy that differs only in `cacheEnabled`; this instance keeps its own flag.
    return Factory.INSTANCE.create(
        dependencies,
        metadata,
        continuousQueryHandlerParameters,
        storeName,
        fieldsToRead,
        levelMapping,
        hierarchyMapping,
        measureIndexMapping,
        constantValueMapping,
        userDefinedOperator,
        true // Only enable the cache
    );
  }

  @Override
  public CopperStoreLookup withHelperMeasure(CopperMeasure measure) {
    // The cast assumes every `CopperMeasure` passed here also implements `IInternalCopperMeasure`;
    // any other object throws `ClassCastException`.
    final IInternalCopperMeasure iMeasure = (IInternalCopperMeasure) measure;
    // Membership uses `List.contains`, so equality decides whether the helper is already present;
    // in that case the same instance is returned unchanged.
    if (dependencies.contains(iMeasure)) {
      // It is already a dependency, skip
      return this;
    }
    final List<IInternalCopperMeasure> newDependencies = new ArrayList<>(dependencies.size() + 1);
    newDependencies.addAll(dependencies);
    // Appending keeps every existing index in `measureIndexMapping` pointing at the same measure;
    // the helper's index equals the old dependency count.
    newDependencies.add(iMeasure); // Add the helper measure at the end

    return Factory.INSTANCE.create(
        newDependencies,
        metadata,
        continuousQueryHandlerParameters,
        storeName,
        fieldsToRead,
        levelMapping,
        hierarchyMapping,
        measureIndexMapping,
        constantValueMapping,
        userDefinedOperator,
        cacheEnabled
    );
  }

  /**
   * Check if the fields to read exist in the store of this lookup.
   *
   * @param context the cube/user context used to build the query (which contains the store definition)
   */
  protected void ensureQueriedFieldsExist(final DataCubeContext context) {
    // An empty list is reported here with a readable message, before the per-field checks below.
    if (fieldsToRead.isEmpty()) {
      throw new UserErrorException(
          "A store lookup in the store " + storeName + " must have at least one field to query"
      );
    }

    // Check that each field exists in the store
    for (final FieldPath field : fieldsToRead) {

      try {
        // A missing field surfaces as `NotFoundException` from the helper and is reported as a
        // `UserErrorException` naming the field and the store.
        context.dbHelper().ensureFieldExists(new ReachableField(this.storeName, field));
      } catch (final NotFoundException nfExc) {
        throw new UserErrorException("The following field requested in a store lookup was not found : " + field + " in store " + this.storeName);
      }
    }

  }

  /**
   * Check if the fields defined in the mapping matches the list of the key fields of the store.
   *
   * @param context the cube/user context used to build the query (which contains the store definition)
   */
  protected void ensureKeyFieldsAreMapped(final DataCubeContext context) {
    // Set equality demands that every key field is mapped and that nothing else is: with keys {id,
    // date}, mapping level "id" and constant "date" passes, while an added constant "other" fails.
    // A field named in two maps counts once in the set.
    final Collection<String> unicityFields = new HashSet<>(context.dbHelper().getKeyFields(this.storeName));

    final var mappedFields = new HashSet<>(levelMapping.keySet());
    mappedFields.addAll(hierarchyMapping.keySet());
    mappedFields.addAll(measureIndexMapping.keySet());
    mappedFields.addAll(constantValueMapping.keySet());

    if (!unicityFields.equals(mappedFields)) {
      throw new UserErrorException(
          "The fields defined in the mapping do not match the list of the key fields: "
              + "Expected " + unicityFields + " , received " + mappedFields
      );
    }
  }

  @Override
  public boolean needsDataCube() {
    // Returning true is what the casts to `DataCubeContext` throughout this class depend on.
    return true;
  }

  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    // Each `createNewInstance` variant copies every field through the factory except the one
    // argument being replaced.
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  @Override
  public IInternalCopperMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  /**
   * Shared singleton; every copy in this class is built through `create`, which passes the new
   * instance through the base factory's `bootstrap`.
   */
  public static class Factory extends BaseCopperMeasure.BaseCopperMeasureFactory<StoreLookupMeasure> {
    public static final Factory INSTANCE = new Factory();

    @Override
    protected StoreLookupMeasure createFromSafely(StoreLookupMeasure measure, MeasureMetadata metadata) {
      // Copies every field and replaces only the metadata.
      return create(
          measure.dependencies,
          metadata,
          measure.continuousQueryHandlerParameters,
          measure.storeName,
          measure.fieldsToRead,
          measure.levelMapping,
          measure.hierarchyMapping,
          measure.measureIndexMapping,
          measure.constantValueMapping,
          measure.userDefinedOperator,
          measure.cacheEnabled
      );
    }

    public StoreLookupMeasure create(
        final List<IInternalCopperMeasure> dependencies,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final String storeName,
        final List<FieldPath> fieldsToRead,
        final Map<String, IInternalCopperLevel> levelMapping,
        final Map<String, IInternalCopperHierarchy> hierarchyMapping,
        final Map<String, Integer> measureIndexMapping,
        final Map<String, Object> constantValuesMapping,
        final ICopperOperator operator,
        final boolean withCache
    ) {
      // Reorders the arguments into the constructor's order, where `fieldsToRead` follows the
      // constants.
      return bootstrap(new StoreLookupMeasure(
          dependencies,
          metadata,
          continuousQueryHandlerParameters,
          storeName,
          levelMapping,
          hierarchyMapping,
          measureIndexMapping,
          constantValuesMapping,
          fieldsToRead,
          operator,
          withCache
      ));
    }

    @Override
    public StoreLookupMeasure createFrom(StoreLookupMeasure measure, List<IInternalCopperMeasure> dependencies) {
      // Copies every field and replaces only the dependencies; indices in `measureIndexMapping`
      // are kept as they are, so they must still be valid for the new list.
      return create(
          dependencies,
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.storeName,
          measure.fieldsToRead,
          measure.levelMapping,
          measure.hierarchyMapping,
          measure.measureIndexMapping,
          measure.constantValueMapping,
          measure.userDefinedOperator,
          measure.cacheEnabled
      );
    }

    @Override
    public StoreLookupMeasure createFrom(StoreLookupMeasure measure, ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      // Copies every field and replaces only the continuous query handler parameters.
      return create(
          measure.dependencies,
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.storeName,
          measure.fieldsToRead,
          measure.levelMapping,
          measure.hierarchyMapping,
          measure.measureIndexMapping,
          measure.constantValueMapping,
          measure.userDefinedOperator,
          measure.cacheEnabled
      );
    }

    @Override
    public String createDefaultName(StoreLookupMeasure measure) {
      // The name covers the store, fields, level mapping and dependencies, but not the hierarchy
      // mapping, constants, operator or cache flag, so lookups differing only in those get the
      // same default name.
      return "StoreLookup(" + measure.storeName + ", [" + measure.fieldsToRead + "][" + measure.levelMapping + "][" + measure.dependencies + "])";
    }
  }

  /**
   * This internal plugin enforces that levels and hierarchies mapped with fields from the same store have always the same dictionary
   */
  public static class SameDictionaryEnforcer extends PluginValue
      implements IPivotStructureUpdaterFromMeasure {

    /**
     * Creates a new instance of this plugin.
     */
    public SameDictionaryEnforcer() {
      super();
    }

    @Override
    public String key() {
      // Same key as the dictionarized post-processor chosen in `toMeasureDescription`, so this
      // updater applies to measures described with that plugin key.
      return "Copper.DictionarizedStoreLookUp";
    }

    @Override
    public String description() {
      return String.valueOf(this.key());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateStructure(
        final IPostProcessorDescription measure,
        final IWritablePivotStructure structure
    ) {
      // The mappings are read with `get` rather than `getProperty` because the codec stores them
      // as map objects. A level or hierarchy identifier is paired with the store field of the same
      // key name.
      final Properties props = measure.getProperties();
      final String storeName = props.getProperty("storeName");
      final Map<String, LevelIdentifier> levelMapping = (Map<String, LevelIdentifier>) props.get("levelCopperMapping");
      levelMapping.forEach((fieldName, level) -> {
        final StoreField field = new StoreField(storeName, fieldName);
        structure.sameDictionary(level, field);
      });

      final Map<String, HierarchyIdentifier> hierarchyMapping = (Map<String, HierarchyIdentifier>) props.get("hierarchyCopperMapping");
      hierarchyMapping.forEach((fieldName, hierarchy) -> {
        final StoreField field = new StoreField(storeName, fieldName);
        // A mapped hierarchy ties each of its levels to the same store field dictionary, not only
        // one level.
        for (final LevelIdentifier level : structure.getLevels(hierarchy)) {
          structure.sameDictionary(level, field);
        }
      });
    }
  }
}
